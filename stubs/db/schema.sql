-- Stand-in for the modem server: MariaDB schema. The tables and columns the client's SQL
-- (clientapp.DBHelper) and reports.ReportTransformer read, plus what the stand-in keeps
-- (users, settings, uploads, files). All times are epoch milliseconds.

DROP TABLE IF EXISTS devices, commands, commands_list, sessions, deviceHistory, users, settings, uploads, files;

-- Column order as DBHelper reads a device; gpio and ups come last (the client reads them with a default).
CREATE TABLE devices (
    imei          BIGINT       NOT NULL PRIMARY KEY,
    ips           VARCHAR(64)  NOT NULL DEFAULT '',
    description   VARCHAR(255) NOT NULL DEFAULT '',
    state         INT          NOT NULL DEFAULT -1,   -- below 0 new, 0 offline, 1 online, 2 data, 3 remote, 4/5 removed
    ports         INT          NOT NULL DEFAULT 0,
    channel       TINYINT      NOT NULL DEFAULT -1,
    firmware      INT          NOT NULL DEFAULT 0,
    sim           INT          NOT NULL DEFAULT 1,
    phone1        VARCHAR(32)  NULL,
    phone2        VARCHAR(32)  NULL,
    otap          VARCHAR(64)  NOT NULL DEFAULT '',
    csq           INT          NOT NULL DEFAULT 0,
    timetable     VARCHAR(255) NOT NULL DEFAULT '',
    password      VARCHAR(64)  NOT NULL DEFAULT '',
    serveraddress VARCHAR(255) NOT NULL DEFAULT '',
    delivery      BOOLEAN      NOT NULL DEFAULT FALSE,
    revision      INT          NOT NULL DEFAULT 0,
    interfaces    VARCHAR(64)  NOT NULL DEFAULT '',
    hardware      VARCHAR(64)  NOT NULL DEFAULT '',
    build         VARCHAR(64)  NOT NULL DEFAULT '',
    encapsulation VARCHAR(16)  NOT NULL DEFAULT '1.0',
    devtype       VARCHAR(64)  NOT NULL DEFAULT '',
    callback      BOOLEAN      NOT NULL DEFAULT FALSE,
    disdate       BIGINT       NULL,
    blocked       BIGINT       NOT NULL DEFAULT 0,
    gpio          VARCHAR(255) NOT NULL DEFAULT '',
    ups           VARCHAR(8)   NOT NULL DEFAULT ''
);

CREATE TABLE commands (
    id            BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    imei          BIGINT        NULL,
    phone         VARCHAR(32)   NULL,                  -- SMS rows: the number (imei NULL)
    queued        BIGINT        NULL,
    interrupt     BOOLEAN       NOT NULL DEFAULT FALSE,
    command       VARBINARY(4096) NULL,
    command_id    INT           NOT NULL DEFAULT 0,    -- enums.CommandType
    encapsulation VARCHAR(16)   NOT NULL DEFAULT '1.0',
    com_date      BIGINT        NULL,
    ans_date      BIGINT        NULL,
    answer        VARBINARY(4096) NULL,
    attempts      INT           NOT NULL DEFAULT 0,
    error         BOOLEAN       NOT NULL DEFAULT FALSE,
    KEY (imei), KEY (ans_date), KEY (queued)
);

-- comGroup: 1 GPIO commands, 2 state commands, 3 settings commands, 0 others.
CREATE TABLE commands_list (
    id       INT         NOT NULL PRIMARY KEY,
    command  VARCHAR(64) NOT NULL,
    comGroup INT         NOT NULL DEFAULT 0
);

CREATE TABLE sessions (
    id       BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    imei     BIGINT      NOT NULL,
    conndate BIGINT      NOT NULL,
    disdate  BIGINT      NULL,
    traffic  BIGINT      NOT NULL DEFAULT 0,
    trfin    BIGINT      NOT NULL DEFAULT 0,
    trfout   BIGINT      NOT NULL DEFAULT 0,
    csq      INT         NOT NULL DEFAULT 0,
    sim      INT         NOT NULL DEFAULT 1,
    channel  INT         NOT NULL DEFAULT -1,
    balance  VARCHAR(64) NULL,
    KEY (imei), KEY (conndate)
);

-- action: 0 added (registered), 1 removed, 2 edited.
CREATE TABLE deviceHistory (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    imei        BIGINT       NOT NULL,
    date        BIGINT       NOT NULL,
    action      INT          NOT NULL,
    description VARCHAR(255) NOT NULL DEFAULT '',
    devtype     VARCHAR(64)  NOT NULL DEFAULT '',
    address     VARCHAR(96)  NOT NULL DEFAULT '',
    phone1      VARCHAR(32)  NULL,
    phone2      VARCHAR(32)  NULL,
    firmware    INT          NOT NULL DEFAULT 0,
    revision    INT          NOT NULL DEFAULT 0,
    build       VARCHAR(64)  NOT NULL DEFAULT '',
    hardware    VARCHAR(64)  NOT NULL DEFAULT '',
    KEY (imei), KEY (date)
);

CREATE TABLE users (
    name     VARCHAR(64) NOT NULL PRIMARY KEY,
    password VARCHAR(64) NOT NULL
);

-- Lists saved with SETDELSET ('delivery') and SETWARSET ('warnings').
CREATE TABLE settings (
    name  VARCHAR(32) NOT NULL PRIMARY KEY,
    value TEXT        NOT NULL
);

-- Files uploaded with FIRMWAREUPDATE ('firmware') and REMOTESETTINGS ('settings'), the last per device.
CREATE TABLE uploads (
    imei BIGINT       NOT NULL,
    kind VARCHAR(16)  NOT NULL,
    data LONGBLOB     NOT NULL,
    PRIMARY KEY (imei, kind)
);

-- Files for FTP: filekey is the hex key the client sends, kind the FTP<KIND> message type (TXT, BIN, ZIP).
CREATE TABLE files (
    filekey VARCHAR(16) NOT NULL PRIMARY KEY,
    kind    VARCHAR(8)  NOT NULL,
    data    LONGBLOB    NOT NULL
);
