-- Stand-in for the modem server: seed data. One user, a few registered devices (IP and COM),
-- one new device, sessions, commands with answers of several kinds, device history and one file.
-- Times are relative to the load time, so reports over the last days find them.

SET @now = UNIX_TIMESTAMP() * 1000, @h = 3600000, @d = 86400000;

INSERT INTO users (name, password) VALUES ('operator', 'operator');

INSERT INTO commands_list (id, command, comGroup) VALUES
    (0, 'custom', 0), (1, 'csq', 2), (2, 'temp', 2), (3, 'iccid', 2), (4, 'phone number', 2), (5, 'lbs', 2),
    (6, 'get gpio', 1), (7, 'set gpio', 1), (8, 'gpio change', 1), (9, 'get com', 1),
    (10, 'set dcd', 1), (11, 'set dsr', 1), (12, 'set cts', 1), (13, 'set ri', 1),
    (14, 'delete counter', 1), (15, 'adc period voltage', 1), (16, 'adc period current', 1),
    (17, 'adc change voltage', 1), (18, 'adc change current', 1), (19, 'ussd', 0),
    (20, 'ipr', 3), (21, 'sim', 3), (22, 'call', 0), (23, 'sms', 0), (24, 'firmware', 0),
    (25, 'settings', 0), (26, 'wait', 3);

-- IP devices use the settings' server IP (127.0.0.1) and ports in 5000..5100; the COM device the first pair 1,2.
INSERT INTO devices (imei, ips, description, state, ports, channel, firmware, sim, phone1, phone2, otap, csq,
                     timetable, password, serveraddress, delivery, revision, interfaces, hardware, build,
                     encapsulation, devtype, callback, disdate, blocked, gpio, ups) VALUES
    (356000000000001, '127.0.0.1', 'Boiler room', 1, 5001, 1, 3, 1, '+70000000001', NULL, '', 21,
     '', '1234', '', TRUE, 12, 'RS232', 'ATM2', '1205', '1.3', 'ATM2', FALSE, @now - 2 * @h, 0, '1=0,2=1,3=0', '1'),
    (356000000000002, '127.0.0.1', 'Pump station', 2, 5002, 2, 2, 2, '+70000000002', '+70000000012', 'otap', 15,
     '', '5678', '', FALSE, 7, 'RS485', 'TC65', '987', '1.2', '', TRUE, @now - 30 * 60000, 0, '1=1,2=0,3=0', '0'),
    (356000000000003, '127.0.0.1', 'Warehouse gate', 0, 5003, -1, 3, 1, '+70000000003', NULL, '', 0,
     '', '1234', '', FALSE, 10, 'RS232', 'ATM2', '1190', '1.3', 'ATM2', FALSE, @now - 3 * @d, 0, '1=0,2=0,3=0', '1'),
    (356000000000004, 'COM1', 'Meter cabinet', 0, 2, -1, 3, 1, '+70000000004', NULL, '', 0,
     '', '1234', '', FALSE, 11, 'RS232', 'ATM2', '1200', '1.0', 'ATM2', FALSE, @now - 5 * @d, 0, '', ''),
    (356000000000005, '127.0.0.1', '', -1, 5005, -1, 3, 1, '+70000000005', NULL, '', 0,
     '', '4321', '', FALSE, 12, 'RS232', 'ATM2', '1205', '1.3', 'ATM2', FALSE, @now - 10 * 60000, 0, '', '');

INSERT INTO sessions (imei, conndate, disdate, traffic, trfin, trfout, csq, sim, channel, balance) VALUES
    (356000000000001, @now - 2 * @d, @now - 2 * @d + 3 * @h, 20480, 8192, 12288, 20, 1, 1, '105.20'),
    (356000000000001, @now - @d, @now - @d + 90 * 60000, 4096, 1024, 3072, 22, 1, 1, NULL),
    (356000000000001, @now - 2 * @h, NULL, 1500, 500, 1000, 21, 1, 1, NULL),
    (356000000000002, @now - @d - 5 * @h, @now - @d - 4 * @h, 9000, 3000, 6000, 14, 2, 2, '12.00'),
    (356000000000002, @now - 30 * 60000, NULL, 700, 300, 400, 15, 2, 2, NULL),
    (356000000000003, @now - 4 * @d, @now - 3 * @d, 65536, 30000, 35536, 9, 1, 1, NULL);

-- Answers: GETGPIOID (6) and TEMP (2) hex text (TEMP: 100+t), CSQ (1) one raw byte, USSD (19) text,
-- GPIOCHANGEID (8) two bytes (gpio, state; gpio 15 = the special answer), an error answer (error,
-- last byte = code 1), one whose attempts ran out, settings commands, and answered long commands.
INSERT INTO commands (imei, phone, queued, interrupt, command, command_id, encapsulation, com_date, ans_date,
                      answer, attempts, error) VALUES
    (356000000000001, NULL, @now - 2 * @d, FALSE, 'get gpio', 6, '1.3', @now - 2 * @d + 5000, @now - 2 * @d + 9000, '8205', 1, FALSE),
    (356000000000001, NULL, @now - @d, FALSE, 'get gpio', 6, '1.3', @now - @d + 5000, @now - @d + 9000, '808280', 1, FALSE),
    (356000000000001, NULL, @now - @d, FALSE, 'csq', 1, '1.3', @now - @d + 2000, @now - @d + 4000, X'15', 1, FALSE),
    (356000000000002, NULL, @now - 20 * @h, FALSE, 'csq', 1, '1.2', @now - 20 * @h + 2000, @now - 20 * @h + 3000, X'0E', 1, FALSE),
    (356000000000001, NULL, @now - 10 * @h, FALSE, 'temp', 2, '1.3', @now - 10 * @h + 1000, @now - 10 * @h + 2000, '7D', 1, FALSE),
    (356000000000001, NULL, @now - 6 * @h, FALSE, 'ussd_sms', 19, '1.3', @now - 6 * @h, @now - 6 * @h, 'Balance 105.20', 1, FALSE),
    (356000000000002, NULL, @now - 5 * @h, FALSE, 'ussd = *100#', 19, '1.2', @now - 5 * @h + 1000, @now - 5 * @h + 8000, '00420061006C0061006E00630065002000310032', 1, FALSE),
    (356000000000002, NULL, @now - 4 * @h, FALSE, 'temp', 2, '1.2', @now - 4 * @h + 1000, @now - 4 * @h + 3000, '4552524F5201', 1, TRUE),
    (356000000000003, NULL, @now - 3 * @d, FALSE, 'iccid', 3, '1.3', @now - 3 * @d + 1000, NULL, NULL, 3, FALSE),
    (356000000000003, NULL, @now - 3 * @d - @h, FALSE, 'ipr1=115200;', 20, '1.3', @now - 3 * @d - @h + 1000, @now - 3 * @d - @h + 4000, 'OK', 1, FALSE),
    (356000000000001, NULL, @now - 3 * @h, FALSE, 'sim=2;', 21, '1.3', NULL, NULL, NULL, 0, FALSE),
    (356000000000001, NULL, @now - 20 * @h, FALSE, NULL, 8, '1.3', @now - 20 * @h, @now - 20 * @h, X'0101', 0, FALSE),
    (356000000000001, NULL, @now - 19 * @h, FALSE, NULL, 8, '1.3', @now - 19 * @h, @now - 19 * @h, X'0100', 0, FALSE),
    (356000000000002, NULL, @now - 8 * @h, FALSE, NULL, 8, '1.2', @now - 8 * @h, @now - 8 * @h, X'0201', 0, FALSE),
    (356000000000002, NULL, @now - 7 * @h, FALSE, NULL, 8, '1.2', @now - 7 * @h, @now - 7 * @h, X'0F01', 0, FALSE),
    (356000000000001, NULL, @now - 12 * @h, FALSE, NULL, 22, '1.3', @now - 12 * @h, @now - 12 * @h, 'description:Check-up call result:2', 0, FALSE),
    (NULL, '+70000000002', @now - 11 * @h, FALSE, NULL, 23, '1.0', @now - 11 * @h, @now - 11 * @h, 'description:Status? result:1', 0, FALSE);

INSERT INTO deviceHistory (imei, date, action, description, devtype, address, phone1, phone2, firmware, revision, build, hardware) VALUES
    (356000000000001, @now - 6 * @d, 0, 'Boiler room', 'ATM2', '127.0.0.1:5001', '+70000000001', NULL, 3, 11, '1190', 'ATM2'),
    (356000000000002, @now - 6 * @d, 0, 'Pump station', '', '127.0.0.1:5002', '+70000000002', '+70000000012', 2, 7, '987', 'TC65'),
    (356000000000003, @now - 5 * @d, 0, 'Warehouse gate', 'ATM2', '127.0.0.1:5003', '+70000000003', NULL, 3, 10, '1190', 'ATM2'),
    (356000000000004, @now - 5 * @d, 0, 'Meter cabinet', 'ATM2', 'COM1 (2)', '+70000000004', NULL, 3, 11, '1200', 'ATM2'),
    (356000000000001, @now - 2 * @d, 2, 'Boiler room', 'ATM2', '127.0.0.1:5001', '+70000000001', NULL, 3, 12, '1205', 'ATM2'),
    (356000000000009, @now - 4 * @d, 0, 'Old test modem', 'ATM2', '127.0.0.1:5009', NULL, NULL, 2, 5, '900', 'ATM2'),
    (356000000000009, @now - @d, 1, 'Old test modem', 'ATM2', '127.0.0.1:5009', NULL, NULL, 2, 5, '900', 'ATM2');

-- Downloaded with FTP under key 1a2b3c (the client sends the key in hex) as FTPTXT.
INSERT INTO files (filekey, kind, data) VALUES ('1a2b3c', 'TXT', 'Device log kept by the stand-in.\nLine two.\n');
