/*
 * Counts, with plain JDBC, a company's employees who hold a given job in the JSON column orgnJobs.
 */
package cn.ps1.soar.dao;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Queries of the organisation services that the generic data access does not cover.
 */
@Repository
public class FlowDao {
    @Autowired private JdbcTemplate jdbc;

    /** The number of the company's employees whose orgnJobs sets the job orgnJob to "1" */
    public int groupEmpByJob(Map<String, Object> cond) {
        // JSON_QUOTE makes the job code a quoted member name, so code "J1" reads path $."J1"; an
        // employee counts once however many matching FF_ORGN rows they have.
        String sql = "SELECT COUNT(DISTINCT orgnEmpId) FROM FF_ORGN WHERE orgnComp=?"
                + " AND JSON_VALUE(orgnJobs, CONCAT('$.', JSON_QUOTE(?)))='1'";
        Integer cnt = jdbc.queryForObject(sql, Integer.class, cond.get("orgnComp"), cond.get("orgnJob"));
        return cnt == null ? 0 : cnt;
    }
}
