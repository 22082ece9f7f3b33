CREATE TABLE IF NOT EXISTS FF_DEPT (
    deptComp VARCHAR(64) NOT NULL,
    deptId VARCHAR(64) NOT NULL,
    deptPid VARCHAR(64),
    deptName VARCHAR(128),
    deptLevel INT,
    deptLeaf CHAR(1),
    deptState CHAR(1) DEFAULT '1',
    deptOpUid VARCHAR(64),
    PRIMARY KEY (deptComp, deptId)
);

CREATE TABLE IF NOT EXISTS FF_EMPLOYEE (
    empComp VARCHAR(64) NOT NULL,
    empId VARCHAR(16) NOT NULL,
    empUid VARCHAR(64),
    empName VARCHAR(64),
    empMobi VARCHAR(16),
    empIdcard VARCHAR(32),
    empDept VARCHAR(64),
    empRank VARCHAR(8),
    empAgent VARCHAR(64),
    empSecty VARCHAR(64),
    empState CHAR(1) DEFAULT '1',
    empOpUid VARCHAR(64),
    PRIMARY KEY (empComp, empId)
);

CREATE TABLE IF NOT EXISTS FF_ORGN (
    orgnComp VARCHAR(64) NOT NULL,
    orgnEmpId VARCHAR(16) NOT NULL,
    orgnDept VARCHAR(64) NOT NULL,
    orgnJobs TEXT,
    orgnState CHAR(1) DEFAULT '1',
    orgnOpUid VARCHAR(64),
    PRIMARY KEY (orgnComp, orgnEmpId, orgnDept)
);

CREATE TABLE IF NOT EXISTS FF_JOB (
    jobComp VARCHAR(64) NOT NULL,
    jobNo VARCHAR(8) NOT NULL,
    jobName VARCHAR(64),
    jobOpUid VARCHAR(64),
    PRIMARY KEY (jobComp, jobNo)
);

CREATE TABLE IF NOT EXISTS FF_RANK (
    rankComp VARCHAR(64) NOT NULL,
    rankId VARCHAR(8) NOT NULL,
    rankName VARCHAR(64),
    rankMark CHAR(1) DEFAULT '0',
    rankOpUid VARCHAR(64),
    PRIMARY KEY (rankComp, rankId)
);

CREATE TABLE IF NOT EXISTS FF_BIZ (
    bizComp VARCHAR(64) NOT NULL,
    bizJobs TEXT
);
