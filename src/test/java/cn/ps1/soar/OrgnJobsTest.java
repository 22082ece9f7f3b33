package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Each job called over the controller as a signed-in user of a fresh company; ' stands for " in bodies.
 */
@SpringBootTest
@AutoConfigureMockMvc
class OrgnJobsTest {
    @Autowired private MockMvc mvc;
    @Autowired private JdbcTemplate jdbc;
    private final ObjectMapper json = new ObjectMapper();
    private String comp;

    @BeforeEach
    void freshCompany() {
        comp = "t" + System.nanoTime();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String job, String body) throws Exception {
        String text = mvc.perform(post("/" + job).header("X-User-Id", "u1").header("X-User-Comp", comp)
                .contentType(MediaType.APPLICATION_JSON).content(body.replace('\'', '"')))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return json.readValue(text, Map.class);
    }

    private Object answer(String job, String body) throws Exception {
        return call(job, body).get("status");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> items(String job, String body) throws Exception {
        return (List<Map<String, String>>) call(job, body).get("items");
    }

    private List<String> list(String job, String body, String field) throws Exception {
        return items(job, body).stream().map(i -> i.get(field)).collect(Collectors.toList());
    }

    private String dept(String name, String pid) throws Exception {
        return (String) call("addDept", "{'deptName':'" + name + "','deptPid':'" + pid + "'}").get("deptId");
    }

    /** Adds an employee with mobile 1380000000n; more is further JSON members */
    private void emp(String name, int n, String dept, String more) throws Exception {
        assertEquals("1", answer("addEmployee", "{'empName':'" + name + "','empMobi':'1380000000" + n
                + "','empDept':'" + dept + "'" + more + "}"));
    }

    private String job(String name) throws Exception {
        call("addJob", "{'jobName':'" + name + "'}");
        return list("getJobList", "{'jobName':'" + name + "'}", "jobNo").get(0);
    }

    private String empId(String name) throws Exception {
        return list("getEmpList", "{'empName':'" + name + "'}", "empId").get(0);
    }

    //==== assignments ====

    @Test
    void getEmpOfDeptTakesSubDepartmentsWithInclude() throws Exception {
        emp("Ann", 1, dept("A", ""), "");
        emp("Bob", 2, dept("A1", "01"), "");
        assertEquals(List.of("Ann"), list("getEmpOfDept", "{'orgnDept':'01'}", "empName"));
        assertEquals(List.of("Ann", "Bob"), list("getEmpOfDept", "{'orgnDept':'01','include':'1'}", "empName"));
    }

    @Test
    void getEmpInDeptAnswersTheUserAndWhomTheUserIsSecretaryOf() throws Exception {
        dept("A", "");
        emp("Ann", 1, "01", ",'empUid':'u1'");
        emp("Bob", 2, "01", ",'empSecty':'u1','empAgent':'u1'");
        emp("Cid", 3, "01", "");
        List<Map<String, String>> rows = items("getEmpInDept", "{}");
        assertEquals(List.of("Ann", "Bob"), rows.stream().map(r -> r.get("empName")).sorted().collect(Collectors.toList()));
        Map<String, String> bob = items("getEmpInDept", "{'empName':'Bo'}").get(0);
        assertEquals("Ann", bob.get("empSecty"));
        assertEquals("Ann", bob.get("empAgent"));
    }

    @Test
    void getEmpByJobAnswersHoldersOfTheJobWithItsName() throws Exception {
        dept("A", "");
        String clerk = job("Clerk");
        emp("Ann", 1, "01", ",'empJobs':{'" + clerk + "':'1'}");
        emp("Bob", 2, "01", "");
        List<Map<String, String>> rows = items("getEmpByJob", "{'orgnJob':'" + clerk + "'}");
        assertEquals(1, rows.size());
        assertEquals("{\"" + clerk + "\":\"Clerk\"}", rows.get(0).get("orgnJobs"));
    }

    @Test
    void addOrgnAndDelOrgnAssignAndLogicallyUnassign() throws Exception {
        dept("A", "");
        dept("B", "");
        emp("Ann", 1, "01", "");
        String id = empId("Ann");
        assertEquals("1", answer("addOrgn", "{'orgnEmpId':'" + id + "','orgnDept':'02'}"));
        assertEquals(List.of("{}"), list("getEmpOfDept", "{'orgnDept':'02'}", "orgnJobs"));
        assertEquals("1", answer("delOrgn", "{'orgnEmpId':'" + id + "','orgnDept':'02'}"));
        assertEquals(List.of("0"), list("getEmpOfDept", "{'orgnDept':'02'}", "orgnState"));
        assertEquals(List.of("1"), list("getEmpOfDept", "{'orgnDept':'01'}", "orgnState"));
        assertEquals("1", answer("addOrgn", "{'orgnEmpId':'" + id + "','orgnDept':'02'}"));
        assertEquals(List.of("1"), list("getEmpOfDept", "{'orgnDept':'02'}", "orgnState"));
    }

    //==== departments ====

    @Test
    void addDeptGivesTierCodesLevelsAndLeaves() throws Exception {
        assertEquals(List.of("01", "02", "0101", "0102", "010101"),
                List.of(dept("A", ""), dept("B", ""), dept("A1", "01"), dept("A2", "01"), dept("A11", "0101")));
        List<Map<String, String>> rows = items("getDeptList", "{}");
        assertEquals(List.of("1", "2", "3", "2", "1"), rows.stream().map(r -> r.get("deptLevel")).collect(Collectors.toList()));
        assertEquals(List.of("0", "0", "1", "1", "1"), rows.stream().map(r -> r.get("deptLeaf")).collect(Collectors.toList()));
        assertEquals("duplicateName", answer("addDept", "{'deptName':'A1','deptPid':'01'}"));
        assertEquals("0201", dept("A1", "02"));
    }

    @Test
    void getDeptListFiltersByParentAndNameAndCountsActiveEmployees() throws Exception {
        dept("Sales", "");
        dept("East", "01");
        dept("Ops", "");
        emp("Ann", 1, "0101", "");
        emp("Bob", 2, "0101", "");
        call("delEmployee", "{'empId':'" + empId("Bob") + "'}");
        assertEquals(List.of("01", "0101"), list("getDeptList", "{'deptPid':'01'}", "deptId"));
        assertEquals(List.of("0", "1"), list("getDeptList", "{'deptName':'a'}", "deptCount"));
    }

    @Test
    void setDeptRenamesAndHidesALogicallyDeletedDepartment() throws Exception {
        dept("A", "");
        dept("B", "");
        assertEquals("duplicateName", answer("setDept", "{'deptId':'02','deptName':'A'}"));
        assertEquals("1", answer("setDept", "{'deptId':'02','deptName':'C'}"));
        assertEquals(List.of("A", "C"), list("getDeptList", "{}", "deptName"));
        call("setDept", "{'deptId':'02','deptState':false}");
        assertEquals(List.of("01"), list("getDeptList", "{}", "deptId"));
        assertEquals(List.of("02"), list("getDeptList", "{'deptState':0}", "deptId"));
    }

    @Test
    void delDeptRemovesOnlyAnEmptyLeaf() throws Exception {
        dept("A", "");
        dept("A1", "01");
        dept("B", "");
        emp("Bob", 2, "02", "");
        call("delEmployee", "{'empId':'" + empId("Bob") + "'}");
        assertEquals("cantRemove", answer("delDept", "{'deptId':'01'}"));
        assertEquals("cantRemove", answer("delDept", "{'deptId':'02'}"));
        jdbc.update("DELETE FROM FF_ORGN WHERE orgnComp=?", comp);
        assertEquals("cantRemove", answer("delDept", "{'deptId':'02'}"));
        assertEquals("1", answer("delDept", "{'deptId':'0101'}"));
        assertEquals(List.of("01", "02"), list("getDeptList", "{}", "deptId"));
    }

    //==== employees ====

    @Test
    void getEmpListSortsByNameAndMatchesPartOfIt() throws Exception {
        dept("A", "");
        emp("Cid", 3, "01", "");
        emp("Ann", 1, "01", "");
        emp("Bob", 2, "01", "");
        assertEquals(List.of("Ann", "Bob", "Cid"), list("getEmpList", "{}", "empName"));
        assertEquals(List.of("Bob"), list("getEmpList", "{'empName':'o'}", "empName"));
    }

    @Test
    void getEmpInfoAnswersOneEmployeeOrFails() throws Exception {
        dept("A", "");
        emp("Ann", 1, "01", "");
        assertEquals("Ann", call("getEmpInfo", "{'empId':'" + empId("Ann") + "'}").get("empName"));
        Map<String, Object> none = call("getEmpInfo", "{'empId':'none'}");
        assertEquals(1, none.size());
        assertNull(none.get("status"));
    }

    @Test
    void addEmployeeChecksMobileAndDuplicates() throws Exception {
        dept("A", "");
        assertEquals("mobileRules", answer("addEmployee", "{'empName':'X','empMobi':'123','empDept':'01'}"));
        assertEquals("mobileRules", answer("addEmployee", "{'empName':'X','empDept':'01'}"));
        emp("Ann", 1, "01", ",'empIdcard':'ID1'");
        assertEquals("F3vOPB", empId("Ann"));
        assertEquals("dataDuplicate", answer("addEmployee", "{'empMobi':'13800000001','empDept':'01'}"));
        assertEquals("dataDuplicate", answer("addEmployee", "{'empMobi':'13800000002','empUid':'13800000001'}"));
        assertEquals("dataDuplicate", answer("addEmployee", "{'empMobi':'13800000002','empIdcard':'ID1'}"));
        assertEquals(List.of("Ann"), list("getEmpList", "{}", "empName"));
    }

    @Test
    void addEmployeeRollsBackTheAssignmentWhenTheEmployeeFails() throws Exception {
        dept("A", "");
        String name = "x".repeat(100);
        assertThrows(Exception.class, () -> call("addEmployee", "{'empName':'" + name + "','empMobi':'13800000001','empDept':'01'}"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM FF_ORGN WHERE orgnComp=?", Integer.class, comp));
    }

    @Test
    void setEmployeeChangesFieldsAndJobsButNotState() throws Exception {
        dept("A", "");
        String clerk = job("Clerk");
        emp("Ann", 1, "01", "");
        emp("Bob", 2, "01", "");
        String id = empId("Ann");
        assertEquals("dataDuplicate", answer("setEmployee", "{'empId':'" + id + "','empMobi':'13800000002'}"));
        call("setEmployee", "{'empId':'" + id + "','empDept':'01','empName':'Amy','empState':'0','empJobs':{'" + clerk + "':'1'}}");
        Map<String, String> amy = items("getEmpByJob", "{'orgnJob':'" + clerk + "'}").get(0);
        assertEquals("Amy", amy.get("empName"));
        assertEquals("1", amy.get("empState"));
    }

    @Test
    void delEmployeeMarksTheEmployeeAndAssignmentsDeparted() throws Exception {
        dept("A", "");
        emp("Ann", 1, "01", "");
        call("delEmployee", "{'empId':'" + empId("Ann") + "'}");
        assertEquals(List.of("0"), list("getEmpList", "{'empState':'0'}", "orgnState"));
        assertEquals(List.of(), list("getEmpOfDept", "{'orgnDept':'01'}", "empName"));
        assertEquals(List.of("Ann"), list("getEmpOfDept", "{'orgnDept':'01','empState':'0'}", "empName"));
    }

    //==== jobs ====

    @Test
    void getJobListCountsEmployeesPerJob() throws Exception {
        dept("A", "");
        dept("B", "");
        String clerk = job("Clerk");
        job("Boss");
        emp("Ann", 1, "01", ",'empJobs':{'" + clerk + "':'1'}");
        emp("Bob", 2, "01", "");
        call("addOrgn", "{'orgnEmpId':'" + empId("Bob") + "','orgnDept':'02','orgnJobs':{'" + clerk + "':'1'}}");
        call("addOrgn", "{'orgnEmpId':'" + empId("Ann") + "','orgnDept':'02','orgnJobs':{'" + clerk + "':'0'}}");
        assertEquals(Map.of("Clerk", "2", "Boss", "0"), items("getJobList", "{}").stream()
                .collect(Collectors.toMap(j -> j.get("jobName"), j -> j.get("jobCount"))));
    }

    @Test
    void addJobDrawsAnEightCharacterNoAndRejectsAUsedName() throws Exception {
        assertEquals(8, job("Clerk").length());
        assertEquals("duplicateName", answer("addJob", "{'jobName':'Clerk'}"));
        assertEquals(1, items("getJobList", "{}").size());
    }

    @Test
    void setJobRenamesUnlessTheNameIsUsed() throws Exception {
        String clerk = job("Clerk");
        job("Boss");
        assertEquals("duplicateName", answer("setJob", "{'jobNo':'" + clerk + "','jobName':'Boss'}"));
        assertEquals("1", answer("setJob", "{'jobNo':'" + clerk + "','jobName':'Aide'}"));
        assertEquals(List.of("Aide", "Boss"), list("getJobList", "{}", "jobName").stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void delJobKeepsAJobThatIsAssignedOrUsed() throws Exception {
        dept("A", "");
        String clerk = job("Clerk");
        String boss = job("Boss");
        String aide = job("Aide");
        emp("Ann", 1, "01", ",'empJobs':{'" + clerk + "':'1'}");
        jdbc.update("INSERT INTO FF_BIZ (bizComp, bizJobs) VALUES (?, ?)", comp, "{\"" + boss + "\":\"1\"}");
        assertEquals("cantRemove", answer("delJob", "{'jobNo':'" + clerk + "'}"));
        assertEquals("cantRemove", answer("delJob", "{'jobNo':'" + boss + "'}"));
        assertEquals("1", answer("delJob", "{'jobNo':'x\\u0027)) OR 1=1 #'}"));
        assertEquals("1", answer("delJob", "{'jobNo':'" + aide + "'}"));
        assertEquals(List.of("Boss", "Clerk"), list("getJobList", "{}", "jobName").stream().sorted().collect(Collectors.toList()));
    }

    //==== ranks ====

    @Test
    void getRankListCountsActiveEmployeesPerRank() throws Exception {
        call("addRank", "{'rankName':'R1','rankMark':'1'}");
        call("addRank", "{'rankName':'R2'}");
        dept("A", "");
        emp("Ann", 1, "01", "");
        emp("Bob", 2, "01", "");
        emp("Cid", 3, "01", "");
        call("delEmployee", "{'empId':'" + empId("Cid") + "'}");
        assertEquals(List.of("2", ""), list("getRankList", "{}", "rankCount"));
        assertEquals(List.of("02"), list("getRankList", "{'rankName':'2'}", "rankId"));
    }

    @Test
    void addRankNumbersRanksAndMovesTheDefault() throws Exception {
        dept("A", "");
        emp("Ann", 1, "01", "");
        call("addRank", "{'rankName':'R1','rankMark':'1'}");
        assertEquals("duplicateName", answer("addRank", "{'rankName':'R1'}"));
        call("addRank", "{'rankName':'R2','rankMark':'1'}");
        assertEquals(List.of("01", "02"), list("getRankList", "{}", "rankId"));
        assertEquals(List.of("0", "1"), list("getRankList", "{}", "rankMark"));
        emp("Bob", 2, "01", "");
        assertEquals(List.of("", "02"), list("getEmpList", "{}", "empRank"));
    }

    @Test
    void setRankRenamesAndMovesTheDefault() throws Exception {
        call("addRank", "{'rankName':'R1','rankMark':'1'}");
        call("addRank", "{'rankName':'R2'}");
        assertEquals("duplicateName", answer("setRank", "{'rankId':'02','rankName':'R1'}"));
        call("setRank", "{'rankId':'02','rankName':'R3','rankMark':'1'}");
        assertEquals(List.of("R1", "R3"), list("getRankList", "{}", "rankName"));
        assertEquals(List.of("0", "1"), list("getRankList", "{}", "rankMark"));
    }

    @Test
    void delRankKeepsARankThatAnEmployeeHolds() throws Exception {
        call("addRank", "{'rankName':'R1','rankMark':'1'}");
        call("addRank", "{'rankName':'R2'}");
        dept("A", "");
        emp("Ann", 1, "01", "");
        call("delEmployee", "{'empId':'" + empId("Ann") + "'}");
        assertEquals("cantRemove", answer("delRank", "{'rankId':'01'}"));
        assertEquals("1", answer("delRank", "{'rankId':'02'}"));
        assertEquals(List.of("01"), list("getRankList", "{}", "rankId"));
    }
}
