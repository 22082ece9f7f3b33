/*
 * Maps one POST path to each OrgnService job and returns the service's map as the JSON answer.
 * Every handler passes the whole request on, so reading the body and the signed-in user is up to
 * OrgnService. A FailedException thrown from any handler here is turned by failed() into a status
 * map instead of an error answer; other exceptions are not handled in this class.
 */
package cn.ps1.soar.controller;

import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.service.OrgnService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A POST endpoint for each job of OrgnService, named after it; the body is the job's JSON.
 */
@RestController
public class OrgnController {
    /**
     * The only collaborator; the controller keeps no state of its own.
     */
    @Autowired private OrgnService orgn;

    /** A business failure answers { "status": its code } */
    @ExceptionHandler(FailedException.class)
    public Map<String, String> failed(FailedException e) {
        // No response status is set, so the answer keeps HTTP 200; getMessage is the code given to
        // the constructor, and a FailedException made without one answers {"status": null}.
        Map<String, String> result = new HashMap<>();
        result.put("status", e.getMessage());
        return result;
    }

    @PostMapping("/getEmpOfDept")
    public Map<String, Object> getEmpOfDept(HttpServletRequest req) {
        // Like every handler below, this adds nothing to the call: the request goes to the
        // OrgnService method of the same name and its map is the answer.
        return orgn.getEmpOfDept(req);
    }

    @PostMapping("/getEmpInDept")
    public Map<String, Object> getEmpInDept(HttpServletRequest req) {
        return orgn.getEmpInDept(req);
    }

    @PostMapping("/getEmpByJob")
    public Map<String, Object> getEmpByJob(HttpServletRequest req) {
        return orgn.getEmpByJob(req);
    }

    @PostMapping("/addOrgn")
    public Map<String, String> addOrgn(HttpServletRequest req) {
        // Handlers that change data answer Map<String, String>, while the reading handlers answer
        // Map<String, Object>.
        return orgn.addOrgn(req);
    }

    @PostMapping("/delOrgn")
    public Map<String, String> delOrgn(HttpServletRequest req) {
        return orgn.delOrgn(req);
    }

    @PostMapping("/getDeptList")
    public Map<String, Object> getDeptList(HttpServletRequest req) {
        return orgn.getDeptList(req);
    }

    @PostMapping("/addDept")
    public Map<String, String> addDept(HttpServletRequest req) {
        return orgn.addDept(req);
    }

    @PostMapping("/setDept")
    public Map<String, String> setDept(HttpServletRequest req) {
        return orgn.setDept(req);
    }

    @PostMapping("/delDept")
    public Map<String, String> delDept(HttpServletRequest req) {
        return orgn.delDept(req);
    }

    @PostMapping("/getEmpList")
    public Map<String, Object> getEmpList(HttpServletRequest req) {
        return orgn.getEmpList(req);
    }

    @PostMapping("/getEmpInfo")
    public Map<String, Object> getEmpInfo(HttpServletRequest req) {
        return orgn.getEmpInfo(req);
    }

    @PostMapping("/addEmployee")
    public Map<String, String> addEmployee(HttpServletRequest req) {
        return orgn.addEmployee(req);
    }

    @PostMapping("/setEmployee")
    public Map<String, String> setEmployee(HttpServletRequest req) {
        return orgn.setEmployee(req);
    }

    @PostMapping("/delEmployee")
    public Map<String, String> delEmployee(HttpServletRequest req) {
        return orgn.delEmployee(req);
    }

    @PostMapping("/getJobList")
    public Map<String, Object> getJobList(HttpServletRequest req) {
        return orgn.getJobList(req);
    }

    @PostMapping("/addJob")
    public Map<String, String> addJob(HttpServletRequest req) {
        return orgn.addJob(req);
    }

    @PostMapping("/setJob")
    public Map<String, String> setJob(HttpServletRequest req) {
        return orgn.setJob(req);
    }

    @PostMapping("/delJob")
    public Map<String, String> delJob(HttpServletRequest req) {
        return orgn.delJob(req);
    }

    @PostMapping("/getRankList")
    public Map<String, Object> getRankList(HttpServletRequest req) {
        return orgn.getRankList(req);
    }

    @PostMapping("/addRank")
    public Map<String, String> addRank(HttpServletRequest req) {
        return orgn.addRank(req);
    }

    @PostMapping("/setRank")
    public Map<String, String> setRank(HttpServletRequest req) {
        return orgn.setRank(req);
    }

    @PostMapping("/delRank")
    public Map<String, String> delRank(HttpServletRequest req) {
        return orgn.delRank(req);
    }
}
