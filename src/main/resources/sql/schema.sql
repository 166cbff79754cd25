-- Схема базы данных биллинга (MariaDB).
-- Таблицы модуля с кодом mid носят суффикс _<mid>; поставляемый модуль Dial-Up имеет mid = 1.


-- Тарифные планы: TariffPlanManager, ActionUpdateTariffPlan, ActionTreesWithModuleList, TariffTreeBuilder.getTreeRef, ContractUtils
CREATE TABLE tariff_plan (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	actual TINYINT NOT NULL DEFAULT 0,
	gr BIGINT NOT NULL DEFAULT 0,
	face INT NOT NULL DEFAULT 0,
	pattern VARCHAR(255) NULL,
	lm BIGINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Тарифные деревья: TariffTreeBuilder, ActionTreesWithModuleList
CREATE TABLE tariff_tree (
	id INT NOT NULL AUTO_INCREMENT,
	parent_tree INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Дерево тарифного плана: TariffTreeBuilder.linkTree, TariffPlanManager, ContractManager, PersonalTariffManager, ActionTreesWithModuleList
CREATE TABLE tariff_tree_link (
	tpid INT NOT NULL,
	tree_id INT NOT NULL,
	KEY tpid (tpid),
	KEY tree_id (tree_id)
);

-- Деревья модулей в тарифном дереве (lm - время изменения в мс): TariffTreeBuilder, TariffPlanManager, PersonalTariffManager, ActionTreesWithModuleList
CREATE TABLE module_tariff_tree (
	id INT NOT NULL AUTO_INCREMENT,
	tree_id INT NOT NULL,
	mid INT NOT NULL,
	parent_tree INT NOT NULL DEFAULT 0,
	lm BIGINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY tree_mid (tree_id, mid)
);

-- Узлы деревьев модулей (type - тип узла из описания узлов модуля, data - строки key=value): TariffTreeBuilder
CREATE TABLE mtree_node (
	id INT NOT NULL AUTO_INCREMENT,
	mtree_id INT NOT NULL,
	parent_node INT NOT NULL DEFAULT 0,
	type VARCHAR(50) NOT NULL,
	data TEXT NOT NULL,
	pos INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY mtree_id (mtree_id)
);

-- Типы времени: TimeTypeManger, TimeTypeCache
CREATE TABLE time_type (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	data TEXT NULL,
	PRIMARY KEY (id)
);

-- Тексты настроек модулей (строки ключ=значение; module.config_id указывает на id): ModuleSetup, Setup.getModuleSetup, Setup.reloadConfig
CREATE TABLE module_config (
	id INT NOT NULL AUTO_INCREMENT,
	config TEXT NOT NULL,
	PRIMARY KEY (id)
);

-- Договоры: ContractManager, ContractUtils, ContractRemover, BalanceUtils, LimitManager, ContractStatusManager, ContractStatusSetter, CommentPatternManager, ModuleAuth
CREATE TABLE contract (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(150) NOT NULL DEFAULT '',
	title_pattern_id INT NOT NULL DEFAULT 0,
	pswd VARCHAR(32) NOT NULL DEFAULT '',
	comment VARCHAR(255) NOT NULL DEFAULT '',
	gr BIGINT NOT NULL DEFAULT 0,
	mode TINYINT NOT NULL DEFAULT 0,
	closesumma DECIMAL(12,2) NOT NULL DEFAULT 0,
	fc INT NOT NULL DEFAULT 0,
	pgid INT NOT NULL DEFAULT 0,
	pfid INT NOT NULL DEFAULT 0,
	date1 DATE NULL,
	date2 DATE NULL,
	del TINYINT NOT NULL DEFAULT 0,
	scid INT NOT NULL DEFAULT 0,
	sub_list TEXT NULL,
	sub_mode TINYINT NOT NULL DEFAULT 0,
	status TINYINT NOT NULL DEFAULT 0,
	status_date DATE NULL,
	last_tariff_change DATETIME NULL,
	PRIMARY KEY (id),
	KEY title (title)
);

-- Периоды статусов договора: ContractStatusManager, ContractStatusSetter, ContractRemover
CREATE TABLE contract_status (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	status TINYINT NOT NULL DEFAULT 0,
	date1 DATE NULL,
	date2 DATE NULL,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Лог изменения статусов договора: ContractStatusManager
CREATE TABLE contract_status_log (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	date DATETIME NOT NULL,
	status TINYINT NOT NULL DEFAULT 0,
	comment TEXT NULL,
	uid INT NOT NULL DEFAULT 0,
	date1 DATE NULL,
	date2 DATE NULL,
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Группы договоров (id - номер бита в contract.gr): ContractGroupManager
CREATE TABLE contract_group (
	id INT NOT NULL,
	title VARCHAR(255) NOT NULL DEFAULT '',
	enable TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Заметки договора: ContractMemoManager, LoginManager
CREATE TABLE contract_comment (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	subject VARCHAR(255) NOT NULL DEFAULT '',
	comment TEXT NULL,
	uid INT NOT NULL DEFAULT 0,
	visibled TINYINT NOT NULL DEFAULT 0,
	dt DATETIME NULL,
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Шаблоны комментария договора: CommentPatternManager
CREATE TABLE contract_comment_patterns (
	id INT NOT NULL AUTO_INCREMENT,
	pat TEXT NOT NULL,
	PRIMARY KEY (id)
);

-- Одноразовые пароли договоров (dt - время истечения): PasswordManager
CREATE TABLE contract_password_once (
	dt DATETIME NOT NULL,
	contract_title VARCHAR(150) NOT NULL,
	password VARCHAR(64) NOT NULL,
	KEY password (password)
);

-- Шаблоны договоров: ContractPatternManager, ContractManager.createFromPattern, CardSeriesManager
CREATE TABLE contract_pattern (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	closesumma DECIMAL(12,2) NOT NULL DEFAULT 0,
	tpid VARCHAR(255) NOT NULL DEFAULT '',
	groups BIGINT NOT NULL DEFAULT 0,
	mode TINYINT NOT NULL DEFAULT 0,
	pgid INT NOT NULL DEFAULT 0,
	pfid INT NOT NULL DEFAULT 0,
	fc INT NOT NULL DEFAULT 0,
	dtl INT NOT NULL DEFAULT 0,
	tgid VARCHAR(255) NOT NULL DEFAULT '',
	scrid VARCHAR(255) NOT NULL DEFAULT '',
	name_pattern VARCHAR(255) NULL,
	data MEDIUMBLOB NULL,
	patid INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Услуги шаблонов договоров: ContractPatternManager, ContractManager.createFromPattern
CREATE TABLE contract_pattern_services (
	pid INT NOT NULL,
	sid INT NOT NULL,
	KEY pid (pid)
);

-- Модули шаблонов договоров: ContractPatternManager, ContractManager.createFromPattern
CREATE TABLE contract_pattern_modules (
	pid INT NOT NULL,
	mid INT NOT NULL,
	KEY pid (pid)
);

-- Услуги договоров (emid/eid - сущность модуля, к которой привязана услуга): ContractServiceManager, ModuleAndServiceManager, ServiceNormalizer, ContractRemover
CREATE TABLE contract_service (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	sid INT NOT NULL,
	date1 DATE NULL,
	date2 DATE NULL,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	emid INT NOT NULL DEFAULT 0,
	eid INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY cid (cid),
	KEY sid (sid)
);

-- Тарифные планы договоров: ContractTariffManager, ContractManager, ContractUtils, ContractRemover
CREATE TABLE contract_tariff (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	tpid INT NOT NULL,
	date1 DATE NULL,
	date2 DATE NULL,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	pos INT NOT NULL DEFAULT 0,
	emid INT NOT NULL DEFAULT 0,
	eid INT NOT NULL DEFAULT 0,
	replaced_from INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Группы тарифов договоров: ContractTariffGroupManager
CREATE TABLE contract_tariff_group (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	gid INT NOT NULL,
	date1 DATE NULL,
	date2 DATE NULL,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Персональные тарифы договоров: PersonalTariffManager, ContractManager, TariffTreeBuilder
CREATE TABLE contract_tree_link (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	tree_id INT NOT NULL,
	title VARCHAR(255) NOT NULL DEFAULT '',
	date1 DATE NULL,
	date2 DATE NULL,
	pos INT NOT NULL DEFAULT 0,
	emid INT NOT NULL DEFAULT 0,
	eid INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY cid (cid),
	KEY tree_id (tree_id)
);

-- Скрипты договоров: ContractScriptManager, ContractManager, EventProcessor
CREATE TABLE contract_script (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	script_id INT NOT NULL,
	date1 DATE NULL,
	date2 DATE NULL,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Опции тарифов: ContractTariffOptionManager, ContractUtils
CREATE TABLE tariff_option (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
);

-- Опции тарифов, подключенные договорам (время действия time_from - time_to): ContractTariffOptionManager, ContractUtils
CREATE TABLE contract_tariff_option (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	option_id INT NOT NULL,
	time_from DATETIME NOT NULL,
	time_to DATETIME NULL,
	activated_time DATETIME NULL,
	deactivated_time DATETIME NULL,
	summa DECIMAL(12,2) NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Платежи договоров: PaymentManager, ChargeManager, BalanceUtils, LimitManager, DPaymentManager, CardManager, ContractRemover
CREATE TABLE contract_payment (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	dt DATE NOT NULL,
	pt INT NOT NULL DEFAULT 0,
	uid INT NOT NULL DEFAULT 0,
	summa DECIMAL(12,2) NOT NULL DEFAULT 0,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	time_change TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (id),
	KEY cid_dt (cid, dt)
);

-- Расходы договоров: ChargeManager, BalanceUtils, ContractRemover
CREATE TABLE contract_charge (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	dt DATE NOT NULL,
	pt INT NOT NULL DEFAULT 0,
	uid INT NOT NULL DEFAULT 0,
	summa DECIMAL(12,2) NOT NULL DEFAULT 0,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	time_change TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (id),
	KEY cid_dt (cid, dt)
);

-- Типы платежей (up - родительский узел, type - узел/лист): PaymentAndChargeTypeManager, DPaymentManager, CardSeriesManager
CREATE TABLE contract_payment_types (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	type TINYINT NOT NULL DEFAULT 0,
	flag INT NOT NULL DEFAULT 0,
	up INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Типы расходов: PaymentAndChargeTypeManager
CREATE TABLE contract_charge_types (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	type TINYINT NOT NULL DEFAULT 0,
	flag INT NOT NULL DEFAULT 0,
	up INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Баланс договора по месяцам (summa1 - входящий остаток, 2 - приход, 3 - наработка, 4 - расход): BalanceUtils, ContractManager, CardManager, ContractRemover
CREATE TABLE contract_balance (
	cid INT NOT NULL,
	yy SMALLINT NOT NULL,
	mm TINYINT NOT NULL,
	summa1 DECIMAL(12,2) NOT NULL DEFAULT 0,
	summa2 DECIMAL(12,2) NOT NULL DEFAULT 0,
	summa3 DECIMAL(12,2) NOT NULL DEFAULT 0,
	summa4 DECIMAL(12,2) NOT NULL DEFAULT 0,
	PRIMARY KEY (cid, yy, mm)
);

-- Наработка договора по услугам за месяц (порядок колонок важен для INSERT без списка колонок): BalanceUtils, ContractRemover
CREATE TABLE contract_account (
	yy SMALLINT NOT NULL,
	mm TINYINT NOT NULL,
	cid INT NOT NULL,
	sid INT NOT NULL,
	summa DECIMAL(15,5) NOT NULL DEFAULT 0,
	PRIMARY KEY (yy, mm, cid, sid),
	KEY cid (cid)
);

-- Задачи изменения лимита на дату: LimitManager, LimitRestorer, DebtMailSender
CREATE TABLE contract_limit_period (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	dt DATE NOT NULL,
	uid INT NOT NULL DEFAULT 0,
	value DECIMAL(12,2) NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Понижения лимита клиентом и их погашение платежами: LimitManager
CREATE TABLE contract_limit_manage (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	clp_id INT NULL,
	summ DECIMAL(12,2) NOT NULL DEFAULT 0,
	rest DECIMAL(12,2) NOT NULL DEFAULT 0,
	pids TEXT NULL,
	date1 DATETIME NULL,
	date2 DATETIME NULL,
	status TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY cid (cid),
	KEY clp_id (clp_id)
);

-- Режим понижения лимита клиентом: LimitManager
CREATE TABLE contract_limit_manage_mode (
	cid INT NOT NULL,
	mode TINYINT NOT NULL DEFAULT 0,
	cnt INT NOT NULL DEFAULT 0,
	PRIMARY KEY (cid)
);

-- Лог изменения лимита: LimitManager
CREATE TABLE log_contract_limit (
	dt DATETIME NOT NULL,
	uid INT NOT NULL DEFAULT 0,
	nvalue DECIMAL(12,2) NOT NULL DEFAULT 0,
	cid INT NOT NULL,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	days VARCHAR(10) NOT NULL DEFAULT '',
	KEY cid (cid)
);

-- Лог смены режима понижения лимита: LimitManager
CREATE TABLE log_contract_limit_manage_mode (
	dt DATETIME NOT NULL,
	uid INT NOT NULL DEFAULT 0,
	mode TINYINT NOT NULL DEFAULT 0,
	cid INT NOT NULL,
	KEY cid (cid)
);

-- Описания параметров договора (pt - тип): ContractParameterPrefManager, ContractParameterGroupManager, ContractParameterManager, ContractUtils
CREATE TABLE contract_parameters_pref (
	id INT NOT NULL AUTO_INCREMENT,
	pt TINYINT NOT NULL,
	title VARCHAR(255) NOT NULL DEFAULT '',
	sort INT NOT NULL DEFAULT 0,
	script TEXT NULL,
	history TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Группы параметров договора: ContractParameterGroupManager, ContractUtils
CREATE TABLE contract_parameter_group (
	gid INT NOT NULL,
	pid INT NOT NULL,
	KEY gid (gid)
);

-- Значения параметров договора, типы 1-8 и phone, с историей в _log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_1 (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_1_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_1_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val VARCHAR(255) NULL,
	dt_change DATETIME NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_2: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_2 (
	cid INT NOT NULL,
	pid INT NOT NULL,
	hid INT NOT NULL DEFAULT 0,
	pod INT NOT NULL DEFAULT 0,
	flat VARCHAR(10) NOT NULL DEFAULT '',
	room VARCHAR(10) NOT NULL DEFAULT '',
	floor INT NOT NULL DEFAULT 0,
	address VARCHAR(255) NOT NULL DEFAULT '',
	comment VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (cid, pid),
	KEY hid (hid)
);

-- Параметры договора, таблица contract_parameter_type_2_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_2_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val VARCHAR(255) NULL,
	dt_change DATETIME NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_3: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_3 (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	pid INT NOT NULL,
	email VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id),
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_3_mail: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_3_mail (
	eid INT NOT NULL,
	mailid INT NOT NULL,
	KEY eid (eid)
);

-- Параметры договора, таблица contract_parameter_type_3_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_3_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val VARCHAR(255) NULL,
	dt_change DATETIME NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_4: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_4 (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val1 VARCHAR(255) NOT NULL DEFAULT '',
	val2 INT NOT NULL DEFAULT 0,
	PRIMARY KEY (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_4_directory: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_4_directory (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
);

-- Параметры договора, таблица contract_parameter_type_4_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_4_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_5: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_5 (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_5_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_5_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val TINYINT NULL,
	dt_change DATETIME NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_6: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_6 (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val DATE NULL,
	PRIMARY KEY (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_6_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_6_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val DATE NULL,
	dt_change DATETIME NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_7: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_7 (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val INT NOT NULL DEFAULT 0,
	PRIMARY KEY (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_7_values: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_7_values (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
);

-- Параметры договора, таблица contract_parameter_type_7_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_7_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val INT NULL,
	title VARCHAR(255) NULL,
	dt_change DATETIME NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_8: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_8 (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val INT NOT NULL DEFAULT 0,
	PRIMARY KEY (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_8_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_8_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val INT NULL,
	dt_change DATETIME NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_phone: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_phone (
	cid INT NOT NULL,
	pid INT NOT NULL,
	value VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (cid, pid)
);

-- Параметры договора, таблица contract_parameter_type_phone_item: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_phone_item (
	cid INT NOT NULL,
	pid INT NOT NULL,
	n TINYINT NOT NULL,
	phone VARCHAR(30) NULL,
	format VARCHAR(30) NULL,
	comment VARCHAR(255) NULL,
	PRIMARY KEY (cid, pid, n)
);

-- Параметры договора, таблица contract_parameter_type_phone_log: ContractParameterManager, ContractUtils, ContractRemover
CREATE TABLE contract_parameter_type_phone_log (
	cid INT NOT NULL,
	pid INT NOT NULL,
	val VARCHAR(255) NULL,
	data TEXT NULL,
	dt_change DATETIME NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	KEY cid_pid (cid, pid)
);

-- Справочник адресов, address_city: AddressManager, AddressUtils
CREATE TABLE address_city (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(150) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
);

-- Справочник адресов, address_area: AddressManager, AddressUtils
CREATE TABLE address_area (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(150) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
);

-- Справочник адресов, address_quarter: AddressManager, AddressUtils
CREATE TABLE address_quarter (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(150) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
);

-- Справочник адресов, address_street: AddressManager, AddressUtils
CREATE TABLE address_street (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(150) NOT NULL DEFAULT '',
	cityid INT NOT NULL,
	PRIMARY KEY (id),
	KEY cityid (cityid)
);

-- Справочник адресов, address_house: AddressManager, AddressUtils
CREATE TABLE address_house (
	id INT NOT NULL AUTO_INCREMENT,
	house INT NOT NULL DEFAULT 0,
	frac VARCHAR(30) NOT NULL DEFAULT '',
	box_index VARCHAR(10) NOT NULL DEFAULT '',
	areaid INT NOT NULL DEFAULT 0,
	streetid INT NOT NULL,
	quarterid INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY streetid (streetid)
);

-- Объекты договоров: ObjectManager, ContractManager, contract.Module, ContractRemover
CREATE TABLE object (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	type_id INT NOT NULL,
	date1 DATE NULL,
	date2 DATE NULL,
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Типы объектов договоров: ObjectTypeManager, ContractUtils
CREATE TABLE object_type (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
);

-- Параметры объектов договоров (type - тип значения): ParamManager, ObjectManager
CREATE TABLE object_param (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(255) NOT NULL DEFAULT '',
	type TINYINT NOT NULL DEFAULT 0,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	history TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Параметры типов объектов (pos - порядок): TypeParamManager, ObjectManager
CREATE TABLE object_type_param (
	type_id INT NOT NULL,
	param_id INT NOT NULL,
	pos INT NOT NULL DEFAULT 0,
	PRIMARY KEY (type_id, param_id)
);

-- Значения параметров объектов, object_param_value_text: ObjectManager, ContractRemover
CREATE TABLE object_param_value_text (
	object_id INT NOT NULL,
	param_id INT NOT NULL,
	value VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (object_id, param_id)
);

-- Значения параметров объектов, object_param_value_date: ObjectManager, ContractRemover
CREATE TABLE object_param_value_date (
	object_id INT NOT NULL,
	param_id INT NOT NULL,
	value DATE NULL,
	PRIMARY KEY (object_id, param_id)
);

-- Значения параметров объектов, object_param_value_list: ObjectManager, ContractRemover
CREATE TABLE object_param_value_list (
	object_id INT NOT NULL,
	param_id INT NOT NULL,
	value INT NOT NULL DEFAULT 0,
	PRIMARY KEY (object_id, param_id)
);

-- Значения параметров объектов, object_param_value_address: ObjectManager, ContractRemover
CREATE TABLE object_param_value_address (
	object_id INT NOT NULL,
	param_id INT NOT NULL,
	address VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (object_id, param_id)
);

-- Рассылки договоров (прочие колонки - у UserDispatch): ContractRemover
CREATE TABLE user_dispatch (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Экземпляры модулей (id = mid): ModuleAndServiceManager, ContractRemover, ServiceNormalizer, ModuleSetup, Server
CREATE TABLE module (
	id INT NOT NULL AUTO_INCREMENT,
	config_id INT NOT NULL DEFAULT 0,
	name VARCHAR(100) NOT NULL,
	title VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id)
);

-- Установленные модули (type: 'module', 'plugin', 'kernel' - модули ядра без строки в module): ModuleAndServiceManager, ContractRemover, Server
CREATE TABLE installed_modules (
	id INT NOT NULL AUTO_INCREMENT,
	enabled TINYINT(1) NOT NULL DEFAULT 1,
	type VARCHAR(20) NOT NULL,
	name VARCHAR(100) NOT NULL,
	title VARCHAR(255) NOT NULL DEFAULT '',
	version VARCHAR(50) NOT NULL DEFAULT '',
	pack_client VARCHAR(255) NULL,
	pack_server VARCHAR(255) NULL,
	PRIMARY KEY (id),
	UNIQUE KEY name (name)
);

-- Модули договора: ModuleAndServiceManager, ServiceNormalizer
CREATE TABLE contract_module (
	cid INT NOT NULL,
	mid INT NOT NULL,
	PRIMARY KEY (cid, mid)
);

-- Услуги модулей: ModuleAndServiceManager, ContractServiceManager, ContractRemover, ServiceNormalizer, CardSeriesManager
CREATE TABLE service (
	id INT NOT NULL AUTO_INCREMENT,
	mid INT NOT NULL,
	title VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (id),
	KEY mid (mid)
);

-- Пользователи (операторы; pswd хранится как есть, status 0 - активен): UserManager, Executer
CREATE TABLE user (
	id INT NOT NULL AUTO_INCREMENT,
	login VARCHAR(50) NOT NULL,
	name VARCHAR(255) NOT NULL DEFAULT '',
	email VARCHAR(255) NULL,
	descr TEXT NULL,
	pswd VARCHAR(100) NOT NULL DEFAULT '',
	laf VARCHAR(255) NULL,
	dt DATETIME NULL,
	status INT NOT NULL DEFAULT 0,
	cgr BIGINT NOT NULL DEFAULT 0,
	cgr_mode INT NOT NULL DEFAULT 0,
	pids VARCHAR(255) NULL,
	contract_pid INT NOT NULL DEFAULT 0,
	contract_cid INT NOT NULL DEFAULT 0,
	config TEXT NULL,
	PRIMARY KEY (id),
	UNIQUE KEY login (login)
);

INSERT INTO installed_modules (enabled, type, name, title, pack_server) VALUES
	(1, 'kernel', 'contract', 'Договоры', 'seltevo.billing.server.contract'),
	(1, 'kernel', 'tariff', 'Тарифы', 'seltevo.billing.server.tariff'),
	(1, 'module', 'dialup', 'Dial-Up', 'seltevo.billing.server.dialup');
INSERT INTO module (id, config_id, name, title) VALUES (1, 0, 'dialup', 'Dial-Up');
INSERT INTO user (id, login, name, pswd, dt, status) VALUES (1, 'admin', 'Администратор', 'admin', NOW(), 0);

-- Функции скриптов (change_time ставит база): FunctionManager, EventProcessor, kernel.event.EventProcessor, ScriptMachine
CREATE TABLE script_function (
	id INT NOT NULL AUTO_INCREMENT,
	script_id INT NOT NULL,
	title VARCHAR(250) NOT NULL DEFAULT '',
	code TEXT NOT NULL,
	user_id INT NOT NULL DEFAULT 0,
	change_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (id),
	KEY script_id (script_id)
);

-- События функций скриптов (mid - код модуля или "p"+код плагина; event_id - номер события или имя класса локального события): FunctionManager, EventTypeManager
CREATE TABLE script_function_event_type (
	fid INT NOT NULL,
	mid VARCHAR(20) NOT NULL,
	event_id VARCHAR(100) NOT NULL,
	KEY fid (fid)
);

-- Справочник типов событий скриптов: EventTypeManager
CREATE TABLE script_event_type (
	id INT NOT NULL AUTO_INCREMENT,
	mid VARCHAR(20) NOT NULL,
	event_id VARCHAR(100) NOT NULL,
	title VARCHAR(255) NOT NULL DEFAULT '',
	event_mode INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Очередь событий скриптов (event - сериализованное событие): EventProcessor
CREATE TABLE script_event_queue (
	id INT NOT NULL AUTO_INCREMENT,
	event MEDIUMBLOB NOT NULL,
	PRIMARY KEY (id)
);

-- Библиотеки скриптов: ScriptLibraryManager, ScriptMachineManager.getScriptForLibrary
CREATE TABLE script_library (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(250) NOT NULL,
	code TEXT NOT NULL,
	PRIMARY KEY (id),
	UNIQUE KEY title (title)
);

-- Шина событий (event - сериализованное событие, хранится около 3 минут): BillingEventBus
CREATE TABLE billing_event_bus (
	id INT NOT NULL AUTO_INCREMENT,
	time DATETIME NOT NULL,
	event MEDIUMBLOB NOT NULL,
	PRIMARY KEY (id)
);

-- NAS модуля Dial-Up (mid = 1): NasManager, NasList, ActionGetLastSession, ActionCreateDetail
CREATE TABLE nas_1 (
	id INT NOT NULL AUTO_INCREMENT,
	ipaddr BIGINT NOT NULL,
	identifier VARCHAR(100) NOT NULL DEFAULT '',
	vendor INT NOT NULL DEFAULT 0,
	secret VARCHAR(100) NOT NULL DEFAULT '',
	config_id INT NOT NULL DEFAULT 0,
	common_config_id VARCHAR(255) NOT NULL DEFAULT '',
	script TEXT,
	date1 DATE,
	date2 DATE,
	PRIMARY KEY (id)
);

-- Настройки NAS модуля Dial-Up (строки ключ=значение; nas_1.config_id и common_config_id указывают на id): NasManager
CREATE TABLE nas_config_1 (
	id INT NOT NULL AUTO_INCREMENT,
	config TEXT,
	PRIMARY KEY (id)
);

-- Логины модуля Dial-Up (status 0 - доступ разрешен; login - номер логина): LoginManager, DialUpLoginManager, call.Module, call.ModuleAuth, ActionGeneralLoginInfo, LoginIpManager, CardCallUtils, TrafficProcessor, dialup.Module
CREATE TABLE user_login_1 (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	login INT NOT NULL,
	pswd VARCHAR(64) NOT NULL DEFAULT '',
	date1 DATE NULL,
	date2 DATE NULL,
	status INT NOT NULL DEFAULT 0,
	session INT NOT NULL DEFAULT 1,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	object_id INT NOT NULL DEFAULT 0,
	rp_mode INT NOT NULL DEFAULT 0,
	realm_group VARCHAR(100) NOT NULL DEFAULT '',
	PRIMARY KEY (id),
	KEY cid (cid),
	KEY login (login)
);

-- Алиасы логинов Dial-Up (порядок колонок важен для INSERT без списка колонок): LoginManager, DialUpLoginManager, call.Module, call.ModuleAuth, ActionGeneralLoginInfo
CREATE TABLE user_alias_1 (
	login_id INT NOT NULL,
	login_alias VARCHAR(100) NOT NULL,
	KEY login_id (login_id),
	KEY login_alias (login_alias)
);

-- Журнал смены паролей логинов (порядок колонок важен для INSERT без списка колонок): LoginManager, CardCallUtils
CREATE TABLE log_login_pswd (
	dt DATETIME NOT NULL,
	user INT NOT NULL,
	mid INT NOT NULL,
	lid INT NOT NULL,
	KEY mid_lid (mid, lid)
);

-- Атрибуты RADIUS логинов Dial-Up (id - код логина): LoginManager, call.Module, DialUpRadiusProcessor
CREATE TABLE radius_pair_1 (
	id INT NOT NULL,
	pair_name VARCHAR(100) NOT NULL,
	pair_value VARCHAR(255) NOT NULL DEFAULT '',
	pair_realm VARCHAR(100) NOT NULL DEFAULT '',
	KEY id (id)
);

-- Наборы атрибутов RADIUS логинов Dial-Up (id - код логина): LoginManager, DialUpLoginManager, call.Module
CREATE TABLE radius_pair_set_1 (
	id INT NOT NULL,
	set_id INT NOT NULL,
	realm VARCHAR(100) NOT NULL DEFAULT '',
	KEY id (id)
);

-- Статические адреса логинов Dial-Up (id - код логина, ip - адрес числом): LoginIpManager, LoginManager, DialUpLoginManager, ActionIPAddress, call.Module, dialup.Module
CREATE TABLE radius_pair_ip_1 (
	id INT NOT NULL,
	ip BIGINT NOT NULL,
	realm VARCHAR(100) NOT NULL DEFAULT '',
	date1 DATE NULL,
	date2 DATE NULL,
	KEY id (id),
	KEY ip (ip)
);

-- Лимиты логинов Dial-Up: DialUpLoginManager, dialup.Module
CREATE TABLE user_login_limit_1 (
	id INT NOT NULL AUTO_INCREMENT,
	lid INT NOT NULL,
	sid VARCHAR(255) NOT NULL DEFAULT '',
	type_con INT NOT NULL DEFAULT 0,
	param1 VARCHAR(255) NOT NULL DEFAULT '',
	param2 VARCHAR(255) NOT NULL DEFAULT '',
	date1 DATE NULL,
	date2 DATE NULL,
	comment VARCHAR(255) NOT NULL DEFAULT '',
	num INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY lid (lid)
);

-- Условия лимитов логинов Dial-Up (маски часов, дней недели, дней месяца, месяцев; порядок колонок важен для INSERT без списка колонок): DialUpLoginManager, dialup.Module
CREATE TABLE user_login_condition_1 (
	llid INT NOT NULL,
	hh INT NOT NULL DEFAULT 0,
	dw INT NOT NULL DEFAULT 0,
	dm INT NOT NULL DEFAULT 0,
	mm INT NOT NULL DEFAULT 0,
	KEY llid (llid)
);

-- Значения параметров логинов Dial-Up: DialUpLoginParameterManager
CREATE TABLE login_parameter_1 (
	lid INT NOT NULL,
	name VARCHAR(100) NOT NULL,
	value VARCHAR(255) NOT NULL DEFAULT '',
	PRIMARY KEY (lid, name)
);

-- Журнал изменения параметров логинов Dial-Up (user - код оператора): DialUpLoginParameterManager
CREATE TABLE login_parameter_log_1 (
	lid INT NOT NULL,
	name VARCHAR(100) NOT NULL,
	value VARCHAR(255) NOT NULL DEFAULT '',
	user INT NOT NULL,
	dt DATETIME NOT NULL,
	KEY lid_name (lid, name)
);

-- Настройки модуля Dial-Up (mid 1): параметр логина dialup.dns (DialUpLoginParameterManager, DialUpRadiusProcessor, ActionDynDnsChange) и realm по умолчанию (DialUpRadiusProcessor)
INSERT INTO module_config (config) VALUES ('login.parameter.1.name=dialup.dns\nlogin.parameter.1.title=Имя хоста DynDNS\nlogin.parameter.1.default=\nlogin.parameter.1.type=1\nrealmgr.default=default');
UPDATE module SET config_id=LAST_INSERT_ID() WHERE id=1 AND config_id=0;

-- Периодические задачи планировщика (class_name - наследник TaskBase; маски hours, dw, dm, mm: значение v - бит v, 0 - без ограничения; params - строки ключ=значение): Scheduler
CREATE TABLE scheduled_task (
	id INT NOT NULL AUTO_INCREMENT,
	class_name VARCHAR(255) NOT NULL,
	hours BIGINT NOT NULL DEFAULT 0,
	dw BIGINT NOT NULL DEFAULT 0,
	dm BIGINT NOT NULL DEFAULT 0,
	mm BIGINT NOT NULL DEFAULT 0,
	params TEXT NULL,
	enabled TINYINT(1) NOT NULL DEFAULT 1,
	PRIMARY KEY (id)
);

-- Выполняемые сейчас периодические задачи (id - код задачи scheduled_task, amount - число запусков): Scheduler, RunTaskDataManager
CREATE TABLE scheduled_periodic_run (
	id INT NOT NULL,
	description VARCHAR(255) NOT NULL DEFAULT '',
	amount INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id)
);

-- Очередь последовательных задач (data - сериализованная задача RunTask): RunTaskDataManager, RunTask, Scheduler
CREATE TABLE scheduled_task_run (
	id INT NOT NULL AUTO_INCREMENT,
	data MEDIUMBLOB NOT NULL,
	description VARCHAR(255) NOT NULL DEFAULT '',
	executed TINYINT(1) NOT NULL DEFAULT 0,
	start_time DATETIME NULL,
	PRIMARY KEY (id)
);

-- Рассылки договоров: mid - экземпляр модуля (0 - ядро), class_name - наследник UserDispatch, title - тема письма, params - строки ключ=значение, last_send - день последней отправки: UserDispatch, Scheduler
ALTER TABLE user_dispatch
	ADD mid INT NOT NULL DEFAULT 0,
	ADD class_name VARCHAR(255) NOT NULL DEFAULT '',
	ADD title VARCHAR(255) NOT NULL DEFAULT '',
	ADD email VARCHAR(255) NOT NULL DEFAULT '',
	ADD params TEXT NULL,
	ADD last_send DATE NULL;

-- Расчетные периоды договоров Dial-Up: CalculatePeriodManager, ActionPeriod*, web.ActionShowPeriods, calc.ContractDataStorage
CREATE TABLE calculate_period_1 (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	start DATETIME NOT NULL,
	end DATETIME NOT NULL,
	PRIMARY KEY (id),
	KEY cid (cid)
);

-- Очередь заявок на детализацию модулю IPN mid (сессии модуля module; nets - "сеть/маска,..."; выполняет модуль IPN): DetailCreateTaskManager
CREATE TABLE ipn_detail_task (
	id INT NOT NULL AUTO_INCREMENT,
	mid INT NOT NULL,
	module INT NOT NULL,
	email VARCHAR(255) NULL,
	login VARCHAR(100) NOT NULL DEFAULT '',
	session_start DATETIME NULL,
	session_end DATETIME NULL,
	ip BIGINT NOT NULL DEFAULT 0,
	source_id INT NOT NULL,
	nets TEXT NOT NULL,
	month_period TINYINT NOT NULL DEFAULT 0,
	count INT NOT NULL DEFAULT 0,
	file_name VARCHAR(255) NULL,
	PRIMARY KEY (id),
	KEY mid (mid)
);

-- Отказы Dial-Up, пропущенные на страницу причины отказа (ip - адрес сессии числом, code - код отказа): RejectToAccept, dialup.action.pub.ActionRejectToAccept
CREATE TABLE dialup_reject_to_accept_1 (
	ip BIGINT NOT NULL,
	cid INT NOT NULL,
	code INT NOT NULL,
	PRIMARY KEY (ip)
);

-- Предоплаченные карты модуля Dial-Up (status 1 - активна, 2 - зачислена на договор cid; card_code - номер, он же логин): CardManager, AbstractRadiusProcessor, CardCallUtils
CREATE TABLE card_data_1 (
	id INT NOT NULL AUTO_INCREMENT,
	cs_id INT NOT NULL DEFAULT 0,
	card_code INT NOT NULL,
	card_pin_code VARCHAR(32) NOT NULL DEFAULT '',
	summa DECIMAL(12,2) NOT NULL DEFAULT 0,
	date1 DATE NULL,
	date2 DATE NULL,
	pid INT NOT NULL DEFAULT 0,
	sid_pay INT NOT NULL DEFAULT 0,
	sid_act INT NOT NULL DEFAULT 0,
	pt INT NOT NULL DEFAULT 0,
	did INT NOT NULL DEFAULT 0,
	d_date DATE NULL,
	cid INT NOT NULL DEFAULT 0,
	date DATETIME NULL,
	status INT NOT NULL DEFAULT 0,
	PRIMARY KEY (id),
	KEY card_code (card_code)
);

-- Пары RADIUS всего экземпляра модуля (без суффикса, mid - код модуля): dialup.action.ActionInsertRadiusInfo, ActionDeleteRadiusInfo
CREATE TABLE radius_pair (
	mid INT NOT NULL,
	pair_name VARCHAR(255) NOT NULL,
	pair_value VARCHAR(255) NOT NULL,
	KEY mid (mid)
);

-- Пользователи Dial-Up прежнего вида (без суффикса модуля; status 0 - доступ открыт): dialup.action.ActionGetContract
CREATE TABLE dialup_user (
	id INT NOT NULL AUTO_INCREMENT,
	cid INT NOT NULL,
	mid INT NOT NULL,
	pswd VARCHAR(32) NOT NULL DEFAULT '',
	session INT NOT NULL DEFAULT 0,
	status TINYINT NOT NULL DEFAULT 0,
	date1 DATE NULL,
	date2 DATE NULL,
	PRIMARY KEY (id)
);

-- Псевдонимы пользователей Dial-Up прежнего вида: dialup.action.ActionGetContract
CREATE TABLE dialup_user_alias (
	du_id INT NOT NULL,
	login_alias VARCHAR(255) NOT NULL,
	KEY login_alias (login_alias)
);

-- Пары RADIUS пользователей Dial-Up прежнего вида: dialup.action.ActionGetContract
CREATE TABLE dialup_radius_pair (
	du_id INT NOT NULL,
	pair_name VARCHAR(255) NOT NULL,
	pair_value VARCHAR(255) NOT NULL,
	KEY du_id (du_id)
);
