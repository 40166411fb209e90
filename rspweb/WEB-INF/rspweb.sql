-- The rspweb database: its tables and the first account (admin, password rspweb).
-- Load with: mysql -h 127.0.0.1 -u root < rspweb/WEB-INF/rspweb.sql
CREATE DATABASE IF NOT EXISTS rspweb;
USE rspweb;

CREATE TABLE IF NOT EXISTS member (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  login VARCHAR(255) UNIQUE,
  password VARCHAR(255),
  email VARCHAR(255),
  autoRefreshInterval INT NOT NULL DEFAULT 60,
  onlyEmailOthersChanges BIT NOT NULL DEFAULT 0,
  createdTicketsEmailOnCreation BIT NOT NULL DEFAULT 0,
  createdTicketsEmailOnComments BIT NOT NULL DEFAULT 0,
  createdTicketsEmailOnState BIT NOT NULL DEFAULT 0,
  createdTicketsEmailOnSeverity BIT NOT NULL DEFAULT 0,
  assignedTicketsEmailOnCreation BIT NOT NULL DEFAULT 0,
  assignedTicketsEmailOnComments BIT NOT NULL DEFAULT 0,
  assignedTicketsEmailOnState BIT NOT NULL DEFAULT 0,
  assignedTicketsEmailOnSeverity BIT NOT NULL DEFAULT 0,
  otherTicketsEmailOnCreation BIT NOT NULL DEFAULT 0,
  otherTicketsEmailOnComments BIT NOT NULL DEFAULT 0,
  otherTicketsEmailOnState BIT NOT NULL DEFAULT 0,
  otherTicketsEmailOnSeverity BIT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS authority (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  authority VARCHAR(255),
  member_id BIGINT
);

CREATE TABLE IF NOT EXISTS ticket (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  time DATETIME,
  host VARCHAR(255),
  threshold VARCHAR(1024),
  value TEXT,
  owner VARCHAR(255),
  assigned VARCHAR(255),
  severity INT NOT NULL DEFAULT 0,
  open BIT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS ticket_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(255),
  time DATETIME,
  comment TEXT,
  parent_id BIGINT
);

CREATE TABLE IF NOT EXISTS server (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  ip VARCHAR(255),
  port INT NOT NULL DEFAULT 0,
  server_index INT NOT NULL DEFAULT 0,
  lastRecentHistory DATETIME
);

CREATE TABLE IF NOT EXISTS server_comment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(255),
  time DATETIME,
  comment TEXT,
  parent_id BIGINT
);

CREATE TABLE IF NOT EXISTS hardware (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  hw_key VARCHAR(1024),
  value TEXT,
  parent_id BIGINT
);

CREATE TABLE IF NOT EXISTS recent_history (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  host VARCHAR(255),
  module VARCHAR(255),
  time DATETIME,
  type INT NOT NULL DEFAULT 0,
  graphkey VARCHAR(1024),
  data FLOAT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS whiteboard (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  text TEXT
);

INSERT INTO member (login, password, email)
  SELECT 'admin', 'rspweb', 'root@localhost' FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM member WHERE login = 'admin');
INSERT INTO authority (authority, member_id)
  SELECT a.name, m.id FROM member m,
    (SELECT 'ROLE_ADMIN' AS name UNION SELECT 'CREATE_USERS' UNION SELECT 'CREATE_TICKETS'
     UNION SELECT 'CREATE_TICKET_COMMENTS' UNION SELECT 'CHANGE_TICKET_STATE'
     UNION SELECT 'RECONFIGURE' UNION SELECT 'EDIT_WHITEBOARD') a
  WHERE m.login = 'admin' AND NOT EXISTS (SELECT 1 FROM authority WHERE member_id = m.id);
