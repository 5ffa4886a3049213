-- Database, user and tables of the QMS web service (MariaDB).
-- Run as the server's root: mysql -u root < src/main/sql/qms.sql
CREATE DATABASE IF NOT EXISTS qmsdb DEFAULT CHARSET utf8 COLLATE utf8_general_ci;
CREATE USER IF NOT EXISTS 'qms'@'localhost' IDENTIFIED BY 'qms_pass';
GRANT ALL PRIVILEGES ON qmsdb.* TO 'qms'@'localhost';
-- the device table's CSV export is written by the server with SELECT ... INTO OUTFILE
GRANT FILE ON *.* TO 'qms'@'localhost';

USE qmsdb;

CREATE TABLE IF NOT EXISTS products (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    UNIQUE KEY (name)
);

CREATE TABLE IF NOT EXISTS counters (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    product_id BIGINT NOT NULL,
    value_type INT NOT NULL DEFAULT 0,
    protocol_type INT NOT NULL DEFAULT 0,
    UNIQUE KEY (name, product_id, protocol_type)
);

CREATE TABLE IF NOT EXISTS casts (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    url VARCHAR(255) NOT NULL,
    short_name VARCHAR(255) NULL,
    type INT NOT NULL DEFAULT 0,
    UNIQUE KEY (url)
);

-- read by position: id, url, type
CREATE TABLE IF NOT EXISTS black_list (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    url VARCHAR(255) NOT NULL,
    type INT NOT NULL DEFAULT 0,
    UNIQUE KEY (type, url)
);

-- read by position: id, pid, name
CREATE TABLE IF NOT EXISTS groups (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid BIGINT NOT NULL DEFAULT 0,
    name VARCHAR(255) NOT NULL,
    UNIQUE KEY (name),
    KEY (pid)
);

CREATE TABLE IF NOT EXISTS filters (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(15) NOT NULL,
    mask VARCHAR(15) NOT NULL,
    group_id BIGINT NOT NULL,
    UNIQUE KEY (ip, mask)
);

CREATE TABLE IF NOT EXISTS devices (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mac VARCHAR(255) NOT NULL,
    serial VARCHAR(255) NULL,
    product_id BIGINT NOT NULL DEFAULT 0,
    product_type VARCHAR(255) NULL,
    ip VARCHAR(15) NULL,
    group_id BIGINT NOT NULL DEFAULT 0,
    group_name VARCHAR(255) NOT NULL DEFAULT 'None',
    last_session DATETIME NULL,
    last_alarm_session DATETIME NULL,
    software_version VARCHAR(255) NULL,
    hardware_version VARCHAR(255) NULL,
    oui VARCHAR(255) NULL,
    UNIQUE KEY (mac),
    KEY (group_id)
);

CREATE TABLE IF NOT EXISTS value_dbl (
    dev_id BIGINT NOT NULL,
    cast_id BIGINT NOT NULL,
    counter_id BIGINT NOT NULL,
    subsystem INT NOT NULL DEFAULT 0,
    channel INT NOT NULL DEFAULT 0,
    time_start DATETIME NULL,
    time_end DATETIME NULL,
    server_time DATETIME NULL,
    value DOUBLE NULL,
    KEY (dev_id, counter_id, server_time)
);

CREATE TABLE IF NOT EXISTS cast_switch (
    dev_id BIGINT NOT NULL,
    cast_id BIGINT NOT NULL,
    channel INT NOT NULL DEFAULT 0,
    time_start DATETIME NULL,
    time_end DATETIME NULL,
    KEY (dev_id, time_start)
);

CREATE TABLE IF NOT EXISTS alarm_devices (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dev_id BIGINT NOT NULL,
    counter_id BIGINT NOT NULL,
    server_time DATETIME NOT NULL,
    KEY (dev_id, counter_id, server_time),
    KEY (server_time)
);

CREATE TABLE IF NOT EXISTS users (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    password CHAR(32) NOT NULL,
    view_users INT NOT NULL DEFAULT 0,
    edit_users INT NOT NULL DEFAULT 0,
    work_dumps INT NOT NULL DEFAULT 0,
    view_devices INT NOT NULL DEFAULT 0,
    view_casts_mc INT NOT NULL DEFAULT 0,
    view_casts_hls INT NOT NULL DEFAULT 0,
    view_casts_http INT NOT NULL DEFAULT 0,
    view_casts_rtp INT NOT NULL DEFAULT 0,
    edit_casts_mc INT NOT NULL DEFAULT 0,
    edit_casts_hls INT NOT NULL DEFAULT 0,
    edit_casts_http INT NOT NULL DEFAULT 0,
    edit_casts_rtp INT NOT NULL DEFAULT 0,
    view_groups INT NOT NULL DEFAULT 0,
    edit_groups INT NOT NULL DEFAULT 0,
    edit_counters INT NOT NULL DEFAULT 0,
    view_applications INT NOT NULL DEFAULT 0,
    edit_applications INT NOT NULL DEFAULT 0,
    UNIQUE KEY (username)
);

-- the first user, admin / admin, with every right
INSERT IGNORE INTO users (username, password, view_users, edit_users, work_dumps, view_devices,
    view_casts_mc, view_casts_hls, view_casts_http, view_casts_rtp,
    edit_casts_mc, edit_casts_hls, edit_casts_http, edit_casts_rtp,
    view_groups, edit_groups, edit_counters, view_applications, edit_applications)
VALUES ('admin', MD5('qserver_admin'), 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);

CREATE TABLE IF NOT EXISTS applications (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    app_type INT NOT NULL DEFAULT 0,
    short_name VARCHAR(255) NULL,
    icon_path VARCHAR(255) NULL,
    UNIQUE KEY (name, app_type)
);

CREATE TABLE IF NOT EXISTS applicationlinks (
    app_id BIGINT NOT NULL,
    dev_id BIGINT NOT NULL,
    last_active_time DATETIME NOT NULL,
    PRIMARY KEY (app_id, dev_id)
);

CREATE TABLE IF NOT EXISTS applicationgrowth (
    app_id BIGINT NOT NULL,
    dev_count BIGINT NOT NULL DEFAULT 0,
    period VARCHAR(5) NOT NULL,
    date_from DATE NOT NULL,
    date_to DATE NOT NULL,
    KEY (period, date_from, app_id)
);

CREATE TABLE IF NOT EXISTS cast_popularity (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    count_time DATETIME NOT NULL,
    cast_id BIGINT NOT NULL,
    protocol_type INT NOT NULL DEFAULT 0,
    sec_count BIGINT NOT NULL DEFAULT 0,
    KEY (protocol_type, count_time)
);
CREATE TABLE IF NOT EXISTS cast_hour_popularity LIKE cast_popularity;
CREATE TABLE IF NOT EXISTS cast_4_hours_popularity LIKE cast_popularity;
CREATE TABLE IF NOT EXISTS cast_day_popularity LIKE cast_popularity;
CREATE TABLE IF NOT EXISTS cast_4_days_popularity LIKE cast_popularity;
CREATE TABLE IF NOT EXISTS cast_week_popularity LIKE cast_popularity;

CREATE TABLE IF NOT EXISTS groups_10_min_stat (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    group_id BIGINT NOT NULL,
    server_time DATETIME NOT NULL,
    alarm BIGINT NOT NULL DEFAULT 0,
    active BIGINT NOT NULL DEFAULT 0,
    all_count BIGINT NOT NULL DEFAULT 0,
    KEY (group_id, server_time)
);
CREATE TABLE IF NOT EXISTS groups_hour_stat LIKE groups_10_min_stat;
CREATE TABLE IF NOT EXISTS groups_4_hours_stat LIKE groups_10_min_stat;
CREATE TABLE IF NOT EXISTS groups_day_stat LIKE groups_10_min_stat;
CREATE TABLE IF NOT EXISTS groups_4_days_stat LIKE groups_10_min_stat;
CREATE TABLE IF NOT EXISTS groups_week_stat LIKE groups_10_min_stat;

CREATE TABLE IF NOT EXISTS applications_hour_rating (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    app_id BIGINT NOT NULL,
    count_time DATETIME NOT NULL,
    sec_count BIGINT NOT NULL DEFAULT 0,
    KEY (count_time, app_id)
);
CREATE TABLE IF NOT EXISTS applications_6hours_rating LIKE applications_hour_rating;
CREATE TABLE IF NOT EXISTS applications_day_rating LIKE applications_hour_rating;
CREATE TABLE IF NOT EXISTS applications_15days_rating LIKE applications_hour_rating;
