/*
 * Handles organisation management for the caller's company: departments kept as a tree, employees,
 * FF_ORGN rows that tie an employee to a department and jobs, jobs, and ranks. Each public method
 * parses the JSON body with utils.jsonParams and scopes it to the company of the request user. It
 * then reads or writes through AolaiService. Employee listings are joined queries whose table maps
 * come from getEmpCond or getOrgnEmpCond, and setAgentName and setJobsName then swap ids for
 * names. Deletes check for dependent rows first, and inserts that generate keys retry up to
 * FlowUtil.TRY_TIMES times.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.dao.FlowDao;
import cn.ps1.soar.utils.FlowUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @project SOAR
 * @description 组织结构管理
 * @file OrgnService.java
 */
@Service
public class OrgnService {
    private static Logger LOG = LoggerFactory.getLogger(OrgnService.class);
    
    /**
     * Every query and write below goes through this service.
     */
    @Autowired private AolaiService aolai;
    @Autowired private HttpsService https;
    @Autowired private UtilsService utils;
    /**
     * Used here only to count FF_ORGN rows per job in jobGroupCount.
     */
    @Autowired private FlowDao flowDao;

    /**
     * 获取机构下的员工，按姓名排序
     * @return { items:[ ...员工... ] }
     */
    public Map<String, Object> getEmpOfDept(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        // Puts the caller's company under orgnComp, which getOrgnEmpCond uses in both join
        // conditions.
        utils.setUserComp(req, where, "orgnComp");
        
        // FF_ORGN is the base table of this join, and rows are sorted by employee name.
        return getEmpList(getOrgnEmpCond(where), where, empByName());
    }

    /**
     * Sort spec for the listing query; a LinkedHashMap keeps key order, which decides sort
     * priority when there are several keys.
     */
    private Map<String, String> empByName() {
        Map<String, String> order = new LinkedHashMap<>();
        order.put("empName", "ASC"); return order;
    }

    /**
     * 获取本人及以本人为秘书的员工（未指定员工时）
     * @param include 可选，包含下级部门，机构管理下用
     * @param orgnJob 可选，岗位过滤，机构管理下用
     * @param empName 可选，姓名模糊匹配
     */
    public Map<String, Object> getEmpInDept(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        // When neither orgnEmpId nor empId is given, the list narrows to the caller and the
        // employees whose empSecty is the caller; getOrgnEmpCond turns empSecty into an OR test on
        // empUid and empSecty.
        if (!where.containsKey("orgnEmpId")
                && !where.containsKey("empId")) {
            where.put("empSecty", user.get("userId"));
        }
        where.put("orgnComp", user.get("userComp"));
        return getEmpList(getOrgnEmpCond(where), where, empByDept());
    }

    /** 按岗位获取员工信息 */
    public Map<String, Object> getEmpByJob(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        // An orgnJob key, if present, is turned by getOrgnEmpCond into a JSON key test on
        // orgnJobs.
        utils.setUserComp(req, where, "orgnComp");
        
        return getEmpList(getOrgnEmpCond(where), where, empByDept());
    }

    /**
     * Department id descending is the primary key and name ascending the secondary; the insertion
     * order of the LinkedHashMap sets that priority.
     */
    private Map<String, String> empByDept() {
        Map<String, String> order = new LinkedHashMap<>();
        order.put("deptId", "DESC");
        order.put("empName", "ASC"); return order;
    }
    
    /**
     * Same join and order as getEmpByJob, but with no row limit and no name substitution; where is
     * rewritten in place by getOrgnEmpCond.
     */
    List<Map<String, String>> getEmpBy(Map<String, Object> where) {
        return aolai.findAll(null, getOrgnEmpCond(where), "getEmpList", where, empByDept(), null);
    }

    /** 增加机构 */
    public Map<String, String> addOrgn(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("orgnComp", user.get("userComp"));
        data.put("orgnOpUid", user.get("userId"));
        // orgnJobs is stored as JSON text; when it is absent or converts to null, the empty object
        // {} is stored instead.
        String jobs = null;
        if (data.containsKey("orgnJobs")) {
            jobs = utils.obj2Str(data.get("orgnJobs"));
        }
        data.put("orgnJobs", jobs == null ? "{}":jobs);
        // New assignments start active; delOrgn later marks them 0 instead of removing the row.
        data.put("orgnState", "1");
        
        return aolai.addRecord("FF_ORGN", data, true);
    }

    /** 删除机构 */
    public Map<String, String> delOrgn(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "orgnComp");
        return delOrgn(where);
    }

    /**
     * Logical delete: every FF_ORGN row matching where gets orgnState 0. delEmployee passes only
     * company and employee id, so all of that employee's assignments are retired at once.
     */
    private Map<String, String> delOrgn(Map<String, Object> where) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("orgnState", "0");    // 逻辑删除
        
        return aolai.update(null, "FF_ORGN", fields, where);
    }

    //==== 组织部门 ====
    
    /** 获取组织部门 */
    public Map<String, Object> getDeptList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);

        // The company value returned here is reused for the per-department head count.
        Object userComp = utils.setUserComp(req, where, "deptComp");
        List<Map<String, String>> items = getDeptList(where);
        
        items = deptGroupCount(items, userComp);
        
        return utils.success(items);
    }

    List<Map<String, String>> getDeptList(Map<String, Object> where) {
        // A deptPid becomes a prefix match on deptId. For example, deptPid 01 yields deptId LIKE
        // 01%, which matches 01 itself as well as ids such as 0101 and 010203.
        Object pid = where.get("deptPid");
        if (!utils.isEmpty(pid)) {
            where.put(utils.pHolder("deptId", "LIKE"), pid + "%");
            where.remove("deptPid");
        }
        FlowUtil.likeCond(where, "deptName");
        utils.resetState(where, "deptState");
        
        // A plain HashMap is enough because there is a single sort key.
        Map<String, String> order = new HashMap<>();
        order.put("deptId", "ASC");
        
        // Checked after resetState, so if no state filter is left, rows with state 0 (logically
        // deleted) are hidden.
        if (utils.isEmpty(where.get("deptState"))) {
            where.put(utils.pHolder("deptState", "!="), "0");
        }
        
        String[] args = new String[] {null, FlowUtil.DEPT_TABLE, "getDivnList", "0"};
        
        return aolai.findAll(where , order, args);
    }

    /** 分组统计部门人数 */
    private List<Map<String, String>> deptGroupCount(List<Map<String, String>> items, Object deptComp) {
        // Skips the group query for an empty list. Only active employees (empState 1) of the
        // company are counted, grouped by exact empDept, so sub-department staff are not added to
        // the parent. With counts {0101: 5}, department 0101 gets 5 and 0102 gets 0.
        if (items.size() > 0) {
            Map<String, Object> cond = new HashMap<>();
            cond.put("empComp", deptComp);
            cond.put("empState", "1");
            String[] keys = new String[] {"empDept"};
            List<Map<String, String>> list = aolai.groupCount(null, "FF_EMPLOYEE", keys, cond);
            Map<String, String> counts = utils.list2Map(list, "empDept", "CNT");
            for (Map<String, String> item : items) {
                String cnt = counts.get(item.get("deptId"));
                item.put("deptCount", cnt == null ? "0" : cnt);
            }
        }
        return items;
    }

    /** 增加组织部门 */
    public Map<String, String> addDept(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        params.put("deptComp", user.get("userComp"));
        params.put("deptOpUid", user.get("userId"));
        
        String[] keys = {"deptId", "deptComp", "deptPid", "deptName"};
        // Name uniqueness check built by sameIf over id, company, parent and name; a match throws
        // duplicateName.
        if (aolai.exists(FlowUtil.DEPT_TABLE, utils.sameIf(params, keys))) {
            throw new FailedException("duplicateName");
        }
        
        // Column layout handed to addTreeNode: table, then the company, id, parent id, leaf, level
        // and operator columns, with tier width FlowUtil.DEPT_TIER_W.
        String[] parser = {FlowUtil.DEPT_TABLE, "deptComp", "deptId", "deptPid", "deptLeaf", "deptLevel", "deptOpUid"};
        params.put("deptState", "1");
        
        return aolai.addTreeNode(params, parser, FlowUtil.DEPT_TIER_W);
    }

    /** 设置组织部门 */
    public Map<String, String> setDept(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        // State is normalised only when the client sends it, so an update without it leaves the
        // stored state unchanged.
        if (data.containsKey("deptState")) {
            utils.resetState(data, "deptState");
        }
        Map<String, String> user = utils.userSelf(req);
        data.put("deptComp", user.get("userComp"));
        data.put("deptOpUid", user.get("userId"));
        
        // The duplicate name check runs only when a name is sent, with the same key set as
        // addDept.
        if (data.containsKey("deptName")) {
            String[] keys = {"deptId", "deptComp", "deptPid", "deptName"};
            if (aolai.exists(FlowUtil.DEPT_TABLE, utils.sameIf(data, keys))) {
                throw new FailedException("duplicateName");
            }
        }
        
        // The row to update is chosen by sameId with the dept prefix.
        return aolai.update(FlowUtil.DEPT_TABLE, data, utils.sameId(data, "dept"));
    }

    /** 删除组织部门 */
    public Map<String, String> delDept(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "deptComp");
        
        // Deletion is refused with cantRemove if any FF_ORGN assignment, any employee or any child
        // department still refers to this department. The checks run in that order and the first
        // hit stops the call. The FF_ORGN check has no orgnState condition, so inactive
        // assignments also block removal.
        Map<String, Object> orgn = new HashMap<>();
        orgn.put("orgnComp", where.get("deptComp"));
        orgn.put("orgnDept", where.get("deptId"));

        if (aolai.exists(null, "FF_ORGN", orgn)) {
            throw new FailedException("cantRemove");
        }
        
        Map<String, Object> emp = new HashMap<>();
        emp.put("empComp", where.get("deptComp"));
        emp.put("empDept", where.get("deptId"));
        
        if (aolai.exists(null, "FF_EMPLOYEE", emp)) {
            throw new FailedException("cantRemove");
        }
        
        Map<String, Object> dept = new HashMap<>();
        dept.put("deptComp", where.get("deptComp"));
        dept.put("deptPid", where.get("deptId"));
        if (aolai.exists(null, FlowUtil.DEPT_TABLE, dept)) {
            throw new FailedException("cantRemove");
        }
        
        // Physical delete of the department row, unlike FF_ORGN rows, which are only marked 0.
        return aolai.delete(null, FlowUtil.DEPT_TABLE, where);
    }

    //==== 员工信息 ====
    
    /** 获取员工信息 */
    public Map<String, Object> getEmpList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "empComp");

        // getEmpCond makes FF_EMPLOYEE the base table here, and rows are sorted by name.
        return getEmpList(getEmpCond(where), where, empByName());
    }

    private Map<String, Object> getEmpList(Map<String, Map<String, String>> tables
            , Map<String, Object> where, Map<String, String> order) {
        // Shared tail of the listings. It reads one page of at most ConfUtil.LIMIT_ROWS rows with
        // the getEmpList query. Agent and secretary ids and job keys are then replaced by names in
        // the same list, which is put back under items before utils.success wraps the result.
        Map<String, Object> result = aolai.queryList(null, tables, "getEmpList", where, order, null, ConfUtil.LIMIT_ROWS);
        List<Map<String, String>> list = utils.obj2List(result.get("items"));
        list = setAgentName(list);
        
        result.put("items", setJobsName(list));
        
        return utils.success(result);
    }

    //==== 员工条件过滤 ====

    Map<String, Map<String, String>> getEmpCond(Map<String, Object> where) {
        // Builds the join map for an employee-based query. FF_EMPLOYEE is the base (null
        // condition), FF_ORGN is linked through orgnEmpId to empId and orgnDept to empDept, and
        // the department table through deptId to empDept, both within empComp. The name filter and
        // state in where are adjusted in place.
        FlowUtil.likeCond(where, "empName");
        utils.resetState(where, "empState");
        
        Map<String, Map<String, String>> tables = new HashMap<>();
        
        tables.put("FF_EMPLOYEE", null);

        Map<String, String> cond1 = new HashMap<>();
        // The cast requires empComp to be a String or null.
        String empComp = (String) where.get("empComp");
        cond1.put("orgnComp", empComp);
        cond1.put("orgnEmpId", "empId");
        cond1.put("orgnDept", "empDept");
        tables.put("FF_ORGN", cond1);

        Map<String, String> cond2 = new HashMap<>();
        cond2.put("deptComp", empComp);
        cond2.put("deptId", "empDept");
        tables.put(FlowUtil.DEPT_TABLE, cond2);
        
        return tables;
    }

    Map<String, Map<String, String>> getOrgnEmpCond(Map<String, Object> where) {
        Map<String, Map<String, String>> tables = new HashMap<>();
        tables.put("FF_ORGN", null);

        Map<String, String> cond1 = new HashMap<>();
        // empSecty takes priority over empId. It becomes one raw condition that matches the user
        // as empUid or as empSecty, with the sqlVal result passed twice for the two placeholders.
        // Otherwise empId is copied to orgnEmpId.
        if (where.containsKey("empSecty")) {
            String uid = utils.sqlVal(where.get("empSecty"));
            String[] values = new String[] {uid, uid};
            where.put("({empUid}={} or {empSecty}={})", values);
            where.remove("empSecty");
        } else if (where.containsKey("empId")) {
            where.put("orgnEmpId", where.get("empId"));
        }
        
        // Only an explicit "0" selects departed employees; a missing value or any other value
        // means active. The resolved value goes both into the FF_EMPLOYEE join condition and into
        // where.
        boolean isDepart = "0".equals(where.get("empState"));
        String empState = isDepart ? "0":"1";
        String orgnComp = (String) where.get("orgnComp");
        cond1.put("empComp", orgnComp);
        cond1.put("empId", "orgnEmpId");
        cond1.put("empState", empState);
        tables.put("FF_EMPLOYEE", cond1);

        Map<String, String> cond2 = new HashMap<>();
        cond2.put("deptComp", orgnComp);
        cond2.put("deptId", "orgnDept");
        tables.put(FlowUtil.DEPT_TABLE, cond2);

        FlowUtil.likeCond(where, "empName");
        where.put("empState", empState);
        // With include present, orgnDept becomes a prefix match so sub-departments are listed too:
        // orgnDept 01 becomes orgnDept LIKE 01%.
        if (where.containsKey("include")) {
            String key = utils.pHolder("orgnDept", "LIKE");
            where.put(key, where.get("orgnDept") + "%");
            where.remove("orgnDept");
        }
        // A single job filter becomes a JSON key test on orgnJobs with value 1, matching the
        // object of job keys stored per assignment.
        if (where.containsKey("orgnJob")) {
            where.put(utils.jsonExt("orgnJobs", where.get("orgnJob")), "1");
            where.remove("orgnJob");
        }
        return tables;
    }

    List<Map<String, String>> setAgentName(List<Map<String, String>> empList) {
        // Replaces empAgent and empSecty ids with employee names in place. Ids are collected in a
        // set so a single query covers the whole list, and the company of the first row is used
        // for all rows. Ids with no name found keep their raw value.
        if (empList.size() > 0) {
            String[] keys = {"empAgent", "empSecty"};
            Set<String> set = new HashSet<>();
            for (Map<String, String> emp : empList) {
                for (String key : keys) {
                    if (!utils.isEmpty(emp.get(key))) {
                        set.add(emp.get(key));
                    }
                }
            }
            
            if (!set.isEmpty()) {
                String compId = empList.get(0).get("empComp");
                Map<String, String> names = getEmpsName(compId, set);
                for (Map<String, String> emp : empList) {
                    for (String key : keys) {
                        String uid = emp.get(key);
                        if (names.containsKey(uid)) {
                            emp.put(key, names.get(uid));
                        }
                    }
                }
            }
        }
        return empList;
    }

    List<Map<String, String>> setJobsName(List<Map<String, String>> empList) {
        // Rewrites each orgnJobs JSON so that every job key maps to its job name. For example,
        // {"a1":"1"} becomes {"a1":"Clerk"}, and a key unknown in FF_JOB maps to null. Rows
        // without orgnJobs are skipped, and the job names come from the company of the first row.
        if (empList.size() == 0) return empList;

        Object empComp = empList.get(0).get("empComp");
        Map<String, String> jobNames = getJobsName(empComp);
        
        for (Map<String, String> emp : empList) {
            String jobs = emp.get("orgnJobs");
            if (jobs == null) continue;

            Map<String, String> map = utils.json2Map(jobs);
            for (String key : map.keySet()) {
                map.put(key, jobNames.get(key));
            }
            emp.put("orgnJobs", utils.obj2Str(map));
        }
        
        return empList;
    }

    /**
     * Map from jobNo to jobName for one company, read with the getJobList query.
     */
    private Map<String, String> getJobsName(Object jobComp) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("jobComp", jobComp);

        String[] args = new String[] {null, "FF_JOB", "getJobList", "0"};
        List<Map<String, String>> list = aolai.findAll(cond, null, args);
        
        return utils.list2Map(list, "jobNo", "jobName");
    }

    /**
     * Map from empUid to empName for one company. A null or empty set adds no IN filter, so every
     * employee of the company would be read; setAgentName calls it only with a non-empty set.
     */
    private Map<String, String> getEmpsName(Object empComp, Set<String> set) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("empComp", empComp);
        if (set != null && !set.isEmpty()) {
            cond.put(utils.pHolder("empUid", "in"), set);
        }
        String[] args = new String[] {null, "FF_EMPLOYEE", "getEmpName", "0"};
        List<Map<String, String>> list = aolai.findAll(cond, null, args);
        
        return utils.list2Map(list, "empUid", "empName");
    }

    /** 获取单个员工信息 */
    public Map<String, Object> getEmpInfo(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "empComp");

        List<Map<String, String>> empList = getEmployee(where);
        // An empty result throws a FailedException with no status key; otherwise only the first
        // row is returned.
        if (empList.size() == 0) {
            throw new FailedException();
        }
        return utils.success(empList.get(0));
    }

    /**
     * Employee-based join with no sort order, used by getEmpInfo.
     */
    List<Map<String, String>> getEmployee(Map<String, Object> where) {
        return aolai.findAll(null, getEmpCond(where), "getEmpList", where, null);
    }

    /** 增加员工 */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> addEmployee(HttpServletRequest req) {
        // Rolls back on any Throwable. The caller's company, the operator and the company's
        // default rank are filled in, and empMobi is used as empUid when none is sent.
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("empComp", user.get("userComp"));
        data.put("empOpUid", user.get("userId"));
        data.put("empRank", getDefaultRank(data.get("empComp")));
        if (!data.containsKey("empUid")) {
            data.put("empUid", data.get("empMobi"));
        }

        String mobi = (String) data.get("empMobi");
        // The mobile number is validated before any duplicate check; a failure returns a
        // mobileRules result instead of throwing.
        if (!utils.isMobile(mobi)) {
            return utils.result("mobileRules");
        }
        
        // Each check runs only if its field is present, and any duplicate throws dataDuplicate.
        sameEmpIf(data, "empUid");       // 同企业员工唯一标识
        sameEmpIf(data, "empIdcard");   // 同企业员工身份证号
        sameEmpIf(data, "empMobi");     // 同企业员工手机号
        
        // empId is the mobile number parsed as a long and encoded in base 62, so the same mobile
        // number always gives the same empId.
        data.put("empId", Digest.enBase62(Long.valueOf(mobi)));
        
        return addEmployee(data);
    }

    /**
     * Throws dataDuplicate if FF_EMPLOYEE already has a row matching the condition sameIf builds
     * from empId, the given field and empComp.
     */
    private void sameEmpIf(Map<String, Object> data, String field) {
        if (data.containsKey(field)) {
            String[] keys = {"empId", field, "empComp"};
            Map<String, Object> cond = utils.sameIf(data, keys);
            
            if (aolai.exists(null, "FF_EMPLOYEE", cond)) {
                LOG.debug("sameEmpIf..." + cond);
                throw new FailedException("dataDuplicate");
            }
        }
    }

    private Map<String, String> addEmployee(Map<String, Object> data) {
        Map<String, Object> orgn = new HashMap<>();
        orgn.put("orgnComp", data.get("empComp"));
        orgn.put("orgnDept", data.get("empDept"));
        orgn.put("orgnOpUid", data.get("empOpUid"));
        orgn.put("orgnState", "1");
        String jobs = null;
        if (data.containsKey("empJobs")) {
            jobs = utils.obj2Str(data.get("empJobs"));
        }
        orgn.put("orgnJobs", jobs == null ? "{}":jobs);
        orgn.put("orgnEmpId", data.get("empId"));
        
        try {
            if (!utils.isSuccess(aolai.addRecord(null, "FF_ORGN", orgn, true))
                    || !utils.isSuccess(aolai.addRecord(null, "FF_EMPLOYEE", data))) {
                throw new FailedException();
            }
            return utils.success();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /** 设置员工 */
    public Map<String, String> setEmployee(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        // State cannot be changed through this call; delEmployee sets it.
        if (data.containsKey("empState")) {
            data.remove("empState");
        }
        Map<String, String> user = utils.userSelf(req);
        data.put("empComp", user.get("userComp"));
        data.put("empOpUid", user.get("userId"));

        // empUid is checked whenever it is present. Id card and mobile are checked only when
        // non-empty, so clearing them does not trigger a duplicate.
        sameEmpIf(data, "empUid");
        if (!utils.isEmpty(data.get("empIdcard"))) {
            sameEmpIf(data, "empIdcard");
        }
        if (!utils.isEmpty(data.get("empMobi"))) {
            sameEmpIf(data, "empMobi");
        }

        // Jobs are kept in FF_ORGN, so they are written to the assignment row that matches this
        // company, employee and the empDept sent in the request.
        if (data.containsKey("empJobs")) {
            Map<String, Object> where = new HashMap<>();
            where.put("orgnComp", data.get("empComp"));
            where.put("orgnEmpId", data.get("empId"));
            where.put("orgnDept", data.get("empDept"));
            
            Map<String, Object> fields = new HashMap<>();
            fields.put("orgnJobs", utils.obj2Str(data.get("empJobs")));
            aolai.update("FF_ORGN", fields, where);
        }
        
        // The employee row is chosen by sameId with the emp prefix.
        return aolai.update("FF_EMPLOYEE", data, utils.sameId(data, "emp"));
    }

    /** 删除员工 */
    public Map<String, String> delEmployee(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("empComp", user.get("userComp"));
        data.put("empOpUid", user.get("userId"));
        // Defaults to state 0, a logical delete; a state sent by the client is kept.
        if (!data.containsKey("empState")) {
            data.put("empState", "0");
        }

        // All FF_ORGN rows of this employee in the company are marked 0 before the employee row is
        // updated.
        Map<String, Object> cond = new HashMap<>();
        cond.put("orgnComp", data.get("empComp"));
        cond.put("orgnEmpId", data.get("empId"));
        delOrgn(cond);

        return aolai.update("FF_EMPLOYEE", data, utils.sameId(data, "emp"));
    }

    //==== 岗位信息 ====
    /** 获取岗位列表 */
    public Map<String, Object> getJobList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "jobComp");
        
        FlowUtil.likeCond(where, "jobName");
        
        String[] args = new String[] {null, "FF_JOB", "getJobList", "0"};
        List<Map<String, String>> list = aolai.findAll(where, null, args);
        
        // Adds jobCount to each job, computed per job by flowDao.groupEmpByJob.
        list = jobGroupCount(list, where.get("jobComp"));
        
        return utils.success(list);
    }

    /**
     * Makes one DAO call per job, reusing the same cond map and overwriting orgnJob each time; a
     * count of zero or less is stored as "0".
     */
    private List<Map<String, String>> jobGroupCount(List<Map<String, String>> list, Object orgnComp) {
        if (list.size() > 0) {
            Map<String, Object> cond = new HashMap<>();
            cond.put("orgnComp", orgnComp);
            
            for (Map<String, String> job : list) {
                cond.put("orgnJob", job.get("jobNo"));
                int cnt = flowDao.groupEmpByJob(cond);
                job.put("jobCount", cnt > 0 ? String.valueOf(cnt) : "0");
            }
            
            LOG.debug("jobGroupCount...{}", list);
        }
        return list;
    }

    /** 增加岗位 */
    public Map<String, String> addJob(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("jobComp", user.get("userComp"));
        
        String[] keys = {"jobNo", "jobComp", "jobName"};
        // A job name must be unique within the company; a match throws duplicateName.
        if (aolai.exists("FF_JOB", utils.sameIf(data, keys))) {
            throw new FailedException("duplicateName");
        }
        
        data.put("jobOpUid", user.get("userId"));
        
        return addJob(data);
    }

    /**
     * Tries up to FlowUtil.TRY_TIMES fresh ids from Digest.uuid8. Any exception from the insert,
     * such as a key clash, moves on to the next attempt, and when attempts run out a
     * RuntimeException is thrown.
     */
    private Map<String, String> addJob(Map<String, Object> data) {
        int times = FlowUtil.TRY_TIMES;
        while (times-- > 0) {
            data.put("jobNo", Digest.uuid8());
            try {
                return aolai.addRecord("FF_JOB", data);
            } catch (Exception e) {}
        }
        throw new RuntimeException();
    }

    /** 设置岗位信息 */
    public Map<String, String> setJob(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("jobComp", user.get("userComp"));
        
        // The duplicate name check runs only when a name is sent.
        if (data.containsKey("jobName")) {
            String[] keys = {"jobNo", "jobComp", "jobName"};
            if (aolai.exists("FF_JOB", utils.sameIf(data, keys))) {
                throw new FailedException("duplicateName");
            }
        }
        
        data.put("jobOpUid", user.get("userId"));

        // The row to update is chosen by sameNo with the job prefix.
        return aolai.update("FF_JOB", data, utils.sameNo(data, "job"));
    }

    /** 删除岗位信息 */
    public Map<String, String> delJob(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        where.put("jobComp", user.get("userComp"));
        
        // The job cannot be deleted while any FF_ORGN assignment or any FF_BIZ row of the company
        // holds its jobNo as a JSON key with value 1; in that case cantRemove is thrown.
        Map<String, Object> cond0 = new HashMap<>();
        cond0.put("orgnComp", where.get("jobComp"));
        cond0.put(utils.jsonExt("orgnJobs", where.get("jobNo")), "1");
        
        Map<String, Object> cond1 = new HashMap<>();
        cond1.put("bizComp", where.get("jobComp"));
        cond1.put(utils.jsonExt("bizJobs", where.get("jobNo")), "1");

        if (!aolai.exists("FF_ORGN", cond0) && !aolai.exists("FF_BIZ", cond1)) {
            return aolai.delete("FF_JOB", where);
        } else throw new FailedException("cantRemove");
    }

    //==== 职级信息 ====

    private String getDefaultRank(Object compId) {
        // The company's default rank is the FF_RANK row with rankMark 1. A findOne result that
        // carries a status key counts as no row and gives an empty string.
        Map<String, Object> where = new HashMap<>();
        where.put("rankComp", compId);
        where.put("rankMark", "1");
        
        Map<String, String> result = aolai.findOne("FF_RANK", where);

        return result.containsKey("status") ? "":result.get("rankId");
    }

    /** 职级信息 */
    public Map<String, Object> getRankList(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "rankComp");
        // The rank name filter goes through FlowUtil.likeCond before the list query.
        FlowUtil.likeCond(where, "rankName");
        return utils.success(rankGroupCount(where));
    }

    /**
     * Adds rankCount, the number of active employees per rankId. Unlike the department count, a
     * rank with no employees gets an empty string rather than "0".
     */
    private List<Map<String, String>> rankGroupCount(Map<String, Object> where) {
        String[] args = new String[] {null, "FF_RANK", "getRankList", "0"};
        List<Map<String, String>> items = aolai.findAll(where, null, args);
        
        if (items.size() > 0) {
            Map<String, Object> cond = new HashMap<>();
            cond.put("empComp", where.get("rankComp"));
            cond.put("empState", "1");
            String[] keys = new String[] {"empRank"};
            List<Map<String, String>> list = aolai.groupCount(null, "FF_EMPLOYEE", keys, cond);
            Map<String, String> counts = utils.list2Map(list, "empRank", "CNT");
            for (Map<String, String> item : items) {
                String cnt = counts.get(item.get("rankId"));
                item.put("rankCount", cnt == null ? "":cnt);
            }
        }
        return items;
    }

    /** 增加职级信息 */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> addRank(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("rankComp", user.get("userComp"));
        
        // A rank name must be unique within the company; a match throws duplicateName.
        String[] keys = {"rankId", "rankComp", "rankName"};
        if (aolai.exists("FF_RANK", utils.sameIf(data, keys))) {
            throw new FailedException("duplicateName");
        }
        
        data.put("rankOpUid", user.get("userId"));
        
        // An incoming rankMark of 1 first clears the mark on every rank of the company, so the new
        // rank becomes the only marked one. The transaction undoes this if the insert fails.
        clearDefaultRank(data);

        return addRank(data);
    }

    private void clearDefaultRank(Map<String, Object> data) {
        // Acts only when the incoming mark is the string "1"; any other value leaves existing
        // marks untouched.
        if ("1".equals(data.get("rankMark"))) {
            Map<String, Object> cond = new HashMap<>();
            cond.put("rankComp", data.get("rankComp"));
            cond.put("rankMark", data.get("rankMark"));
            Map<String, Object> fields = new HashMap<>();
            fields.put("rankMark", "0");
            aolai.update("FF_RANK", fields, cond);
        }
    }

    /**
     * The id is the value from getMaxCode formatted to at least two digits: 3 gives "03", 12 gives
     * "12" and 123 gives "123". The value is read again on each retry, so a clash with a
     * concurrent insert gets a new code.
     */
    private Map<String, String> addRank(Map<String, Object> data) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("rankComp", data.get("rankComp"));

        int times = FlowUtil.TRY_TIMES;
        while (times-- > 0) {
            int id = aolai.getMaxCode(null, "FF_RANK", "rankId", cond);
            data.put("rankId", String.format("%02d", id));
            try {
                return aolai.addRecord("FF_RANK", data);
            } catch (Exception e) {}
        }
        throw new RuntimeException();
    }

    /** 设置职级信息
     * 业务异常： status - {duplicateName}
     */
    @Transactional(rollbackFor = Throwable.class)
    public Map<String, String> setRank(HttpServletRequest req) {
        Map<String, Object> data = utils.jsonParams(req);
        Map<String, String> user = utils.userSelf(req);
        data.put("rankComp", user.get("userComp"));
        
        // The duplicate name check runs only when a name is sent.
        if (data.containsKey("rankName")) {
            String[] keys = {"rankId", "rankComp", "rankName"};
            if (aolai.exists("FF_RANK", utils.sameIf(data, keys))) {
                throw new FailedException("duplicateName");
            }
        }
        
        data.put("rankOpUid", user.get("userId"));
        
        // Same default-mark handling as addRank. Here it runs before the update, so this row keeps
        // mark 1 after the others lose it.
        clearDefaultRank(data);

        // The row to update is chosen by sameId with the rank prefix.
        return aolai.update("FF_RANK", data, utils.sameId(data, "rank"));
    }

    /** 删除职级信息
     * 业务异常： status - {cantRemove}
     */
    public Map<String, String> delRank(HttpServletRequest req) {
        Map<String, Object> where = utils.jsonParams(req);
        utils.setUserComp(req, where, "rankComp");
        
        // Refused with cantRemove while any employee of the company holds this rank, whatever that
        // employee's state.
        Map<String, Object> cond = new HashMap<>();
        cond.put("empComp", where.get("rankComp"));
        cond.put("empRank", where.get("rankId"));
        if (aolai.exists("FF_EMPLOYEE", cond)) {
            throw new FailedException("cantRemove");
        }

        return aolai.delete("FF_RANK", where);
    }
    
}
