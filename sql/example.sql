-- Example rows (load after sql/schema.sql): the service of config/SA.xml from the database,
-- plus a DatabaseAccess module polling PROV_WORKORDER.
--   module 1   main (configmoduleid=1 / configvername=1)
--   module 2   access: SynchronalAccess, //127.0.0.1:10000/SynReq        (config/das/syn.xml)
--   module 3   access: DatabaseAccess on PROV_WORKORDER
--   module 11  NE: ZXMML HLR on 127.0.0.1:7001, user prov/prov123       (config/nes/hlr1.xml)
-- Orders name the NE by its module id: ne_id=11 (RMI), NEID '11' (PROV_WORKORDER).
-- The database password of module 3 is the `des encrypt` text of "prov".

INSERT INTO PROV_CONFIG (CONFIG_ID, CONFIG_NAME, CONFIG_TYPE, COMMENTS) VALUES
  (1, 'SA', 1, 'main config'),
  (2, 'SYN_ACCESS', 2, 'synchronous RMI access'),
  (3, 'DB_ACCESS', 2, 'database work-order access'),
  (4, 'ZXMML_HLR', 3, 'HLR speaking ZXMML over TCP');

INSERT INTO PROV_CONFIG_MODULES (ID, NAME, CONFIG_ID, CONFIG_TYPE, ENABLE, RESERVED) VALUES
  (1, 'SA', 1, 1, 1, NULL),
  (2, 'syn', 2, 2, 1, NULL),
  (3, 'db', 3, 2, 1, NULL),
  (11, 'ZXMML HLR', 4, 3, 1, NULL);

INSERT INTO PROV_CONFIG_SECTIONS (ID, CONFIG_ID, NAME) VALUES
  (1, 3, 'DBSQLS'),
  (2, 3, 'params_check'),
  (3, 4, 'PlugIn'),
  (4, 4, 'tmpls');

INSERT INTO PROV_CONFIG_ITEMS (SECTION_ID, ITEM_KEY, ITEM_VALUE) VALUES
  (1, 'testsql', 'SELECT COUNT(*) FROM PROV_WORKORDER'),
  (1, 'resetWorkorderSql', 'UPDATE PROV_WORKORDER SET STATE = 0 WHERE STATE = 1'),
  (1, 'needCheckOutSql', 'SELECT ID FROM PROV_WORKORDER WHERE STATE = 0 ORDER BY ID LIMIT 10'),
  (1, 'checkOutSql', 'UPDATE PROV_WORKORDER SET STATE = 1 WHERE ID = :id AND STATE = 0'),
  (1, 'selectCheckedOutSql', 'SELECT ID, EVENT, NEID, MSISDN, IMSI FROM PROV_WORKORDER WHERE ID = :id'),
  (1, 'checkInSql', 'UPDATE PROV_WORKORDER SET STATE = 2, RETN = :retn, RETN_DESC = :desc WHERE ID = :id'),
  (2, 'add_sub', '{msisdn mandatory=y} {imsi mandatory=y}'),
  (3, 'CommunicationsClass', 'com.welvitor.provisioning.communications.CommTCP'),
  (3, 'ProtocolClass', 'com.welvitor.provisioning.protocols.ProtoZXMML'),
  (4, 'login', 'LOGIN:USER={username},PSWD={password};'),
  (4, 'add_sub', 'ADD SUB:MSISDN={msisdn},IMSI={imsi};'),
  (4, 'mod_sub', 'MOD SUB:MSISDN={msisdn},IMSI={imsi};'),
  (4, 'del_sub', 'DEL SUB:MSISDN={msisdn};'),
  (4, 'qry_sub', 'QRY SUB:MSISDN={msisdn};');

INSERT INTO PROV_PARAM_CODE (PARAM_CODE, PARAM_NAME, DEFAULT_PARAM_VALUE) VALUES
  (1, 'AccessClass', NULL),
  (2, 'bindAddr', '127.0.0.1'),
  (3, 'port', '10000'),
  (4, 'driver', 'org.mariadb.jdbc.Driver'),
  (5, 'url', NULL),
  (6, 'username', NULL),
  (7, 'password', NULL),
  (8, 'Destination', NULL);

INSERT INTO PROV_CONFIG_DEFAULT_PARAMS (MODULE_ID, PARAM_CODE, PARAM_VALUE) VALUES
  (2, 1, 'com.welvitor.provisioning.dataaccesses.SynchronalAccess'),
  (2, 2, NULL),
  (2, 3, NULL),
  (3, 1, 'com.welvitor.provisioning.dataaccesses.DatabaseAccess'),
  (3, 4, NULL),
  (3, 5, 'jdbc:mariadb://127.0.0.1:3306/prov'),
  (3, 6, 'prov'),
  (3, 7, '17D7D6209493040E'),
  (11, 8, '127.0.0.1:7001'),
  (11, 6, 'prov'),
  (11, 7, 'prov123');

-- The same HLR in the network inventory, for the -cvbs start: its version names config 4
-- (ZXMML_HLR), its Destination and login are NE parameters.
INSERT INTO OM_NE_VER (NE_TYPE, NE_VER, NE_VER_NAME) VALUES (1, 'V1', 'ZXMML_HLR');
INSERT INTO OM_NE (NE_ID, NE_NAME, NE_TYPE, NE_VER) VALUES (11, 'ZXMML HLR', 1, 'V1');
INSERT INTO OM_AUTO_WS (WS_ID, NE_ID) VALUES (1, 11);
INSERT INTO OM_NE_VER_PARAM (PARAM_ID, PARAM_NAME) VALUES
  (1, 'Destination'),
  (2, 'username'),
  (3, 'password');
INSERT INTO OM_NE_PARAM_INST (NE_ID, PARAM_ID, DEFAULT_VALUE) VALUES
  (11, 1, '127.0.0.1:7001'),
  (11, 2, 'prov'),
  (11, 3, 'prov123');
