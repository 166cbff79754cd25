/*
 * Archives, deletes and restores billing contracts using one JDBC connection. The constructor
 * loads a module-to-server-package map and a service-to-module map, and resolves the archive
 * folder; later calls depend on those fields. Removal fires a veto-able delete event, can
 * serialize every contract-related row into an XML document zipped into the current archive
 * folder, then fires the real delete event and deletes the rows. Restoring reads such a zip back
 * and inserts each XML element as a table row. Cloning inserts the contract under a new id and
 * re-points the kernel tables' rows at it.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.ModuleEventProcessor;
import seltevo.billing.server.Server;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.system.ContractDeleteEvent;
import seltevo.billing.server.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.SerializeContract;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Holds per-instance state: the connection, lookup maps filled once at construction, and the
 * archive folders. All archive operations work inside currentFolder.
 */
public class ContractRemover {
    
    /**
     * Used by every query, by the event processor, by module init and by the parameter manager;
     * this class never closes it.
     */
    private Connection con;
    /**
     * Maps a module id (as a string) to its pack_server value, or to null when the LEFT JOIN finds
     * no installed module; serializeContract looks up contract_module mids here.
     */
    private Map<String, String> modulesPackages = new HashMap<String, String>();
    /**
     * Maps service id to module id; filled at construction but not read by any method in this
     * class.
     */
    private Map<String, Integer> serviceModules = new HashMap<String, Integer>();
    private ContractUtils contractUtils;
    /**
     * Root "archive" folder, relative to the working directory; null when it does not exist, which
     * also leaves currentFolder null.
     */
    private File archiveFolder;
    /**
     * Subfolder that is read and written by save, list, restore and content calls; null disables
     * all of them.
     */
    private File currentFolder;
    /**
     * Set only when both lookup queries finish; saveContract refuses to archive without it, so a
     * failed load also blocks removal with save=true.
     */
    private boolean packagesLoaded = false;

    /* конструктор */
    public ContractRemover(DefaultServerSetup setup, Connection con, String folder) {
        // The connection must be stored before initServerPackages runs, because getPS reads this
        // field.
        this.con = con;
        contractUtils = new ContractUtils(con);
        initServerPackages();
        initFolders(folder);
    }

    // инициализация путей к папкам с архивами
    private void initFolders(String folder) {
        // Relative path, so the folder is resolved against the process working directory.
        archiveFolder = new File("archive");
        if (archiveFolder.exists() && archiveFolder.isDirectory()) {
            // Example: folder "old" gives "<abs>/archive/old/", while null, "" or "/" keep
            // "<abs>/archive/", so currentFolder is the root itself.
            StringBuffer currentFolderPath = new StringBuffer(archiveFolder.getAbsolutePath() + "/");
            if (folder != null && !folder.equals("/") && folder.length() > 0) {
                currentFolderPath.append(folder);
                currentFolderPath.append("/");
            }
            currentFolder = new File(currentFolderPath.toString());
            // Rejects folder names such as "../x" that resolve outside the archive root; the root
            // itself is accepted because isInsideFolder also allows equality.
            if (!isInsideFolder(archiveFolder, currentFolder)) {
                currentFolder = null;
            } else if (!currentFolder.exists() || !currentFolder.isDirectory()) {
                // mkdir creates only one level, so a nested name whose parent is missing fails and
                // disables archiving.
                if (!currentFolder.mkdir()) {
                    currentFolder = null;
                }
            }
        } else {
            // Without the root folder there is no current folder either, so currentFolder also
            // stays null.
            archiveFolder = null;
        }
    }

    private void initServerPackages() {
        try {
            // заполняем Map пакетов для серверных модулей
            String query = "SELECT module.id, im.pack_server FROM module LEFT JOIN installed_modules im ON module.name=im.name";
            // Any failure here is printed and swallowed, leaving packagesLoaded false and the maps
            // possibly half filled.
            PreparedStatement ps = getPS(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Keys are string module ids, so they match the string mids returned when
                // contract_module is serialized.
                modulesPackages.put(rs.getString(1), rs.getString(2));
            }
            rs.close();
            ps.close();
            // и для услуг
            query = "SELECT id, mid FROM service";
            ps = getPS(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                serviceModules.put(rs.getString(1), new Integer(rs.getInt(2)));
            }
            rs.close();
            ps.close();
            // Reached only when both queries succeed.
            packagesLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Processes contracts one by one and returns an empty string when all succeed; each failure
     * adds one line with the contract id and its error, and a failure does not stop the rest.
     */
    public String removeContracts(List<Integer> cids, boolean save) {
        StringBuffer result = new StringBuffer();
        for (Integer cid : cids) {
            String error = removeContract(cid, save);
            if (Utils.notBlankString(error)) {
                result.append("Контракт с id=")
                        .append(cid)
                        .append(" не удален! ")
                        .append(error)
                        .append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Same as the three-argument form with userId 0.
     */
    public String removeContract(int cid, boolean save) {
        return removeContract(cid, save, 0);
    }

    /**
     * Returns null on success or an error text. A listener that sets an error on the check event
     * vetoes everything. With save=true, rows are deleted only after the archive has been written,
     * so nothing is removed unless a copy exists.
     */
    public String removeContract(int cid, boolean save, int userId) {
        String error = null;
        // The third argument true marks this event as the pre-delete check; deleteContract later
        // fires the same event type with false.
        ContractDeleteEvent checkEvent = new ContractDeleteEvent(userId, cid, true);
        EventProcessor.getProcessor().processEvent(con, checkEvent);
        if (checkEvent.getError() != null) {
            error = checkEvent.getError();
        } else if (save) {
            if (saveContract(cid)) {
                error = deleteContract(userId, cid);
            } else {
                error = "Ошибка сохранения договора!";
            }
        } else {
            error = deleteContract(userId, cid);
        }
        return error;
    }

    /**
     * Returns null when preparation throws; the caller's first use of the statement then throws,
     * and the public methods turn that into an error result.
     */
    private PreparedStatement getPS(String query) {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ps;
    }

    /**
     * Delete without the check event, done as user 0.
     */
    public String deleteContract(int cid) {
        return deleteContract(0, cid);
    }

    /**
     * Fires the delete event and then removes the contract row and its dependent rows from the
     * kernel tables, parameter tables and object tables. Returns null on success or the exception
     * message. Deletes already executed before a failure are not undone by this method, which
     * issues no rollback.
     */
    public String deleteContract(int userId, int cid) {
        try {
            // Listeners get the event before any row disappears, so they can still read the
            // contract's data.
            EventProcessor.getProcessor().processEvent(con, new ContractDeleteEvent(userId, cid, false));
            executeDelete("DELETE FROM contract WHERE id=?", cid);
            executeDelete("DELETE FROM contract_service WHERE cid=?", cid);
            executeDelete("DELETE FROM contract_status WHERE cid=?", cid);
            executeDelete("DELETE FROM contract_module WHERE cid=?", cid);
            executeDelete("DELETE FROM contract_payment WHERE cid=?", cid);
            executeDelete("DELETE FROM contract_charge WHERE cid=?", cid);
            executeDelete("DELETE FROM contract_tariff WHERE cid=?", cid);
            executeDelete("DELETE FROM contract_balance WHERE cid=?", cid);
            executeDelete("DELETE FROM contract_account WHERE cid=?", cid);
            executeDelete("DELETE FROM user_dispatch WHERE cid=?", cid);
            // удаление параметров из таблиц contract_parameter*
            ContractParameterManager contractParameterManager = new ContractParameterManager(con);
            // Each call removes the contract's values for one parameter type code passed to
            // ContractParameterManager.
            contractParameterManager.deleteParamForContract(1, cid);
            contractParameterManager.deleteParamForContract(2, cid);
            contractParameterManager.deleteParamForContract(3, cid);
            contractParameterManager.deleteParamForContract(4, cid);
            contractParameterManager.deleteParamForContract(5, cid);
            contractParameterManager.deleteParamForContract(6, cid);
            contractParameterManager.deleteParamForContract(7, cid);
            contractParameterManager.deleteParamForContract(9, cid);
            // delete object params
            String cidStr = String.valueOf(cid);
            // Deletes the contract's object rows and returns their id column values, which drive
            // the per-object parameter deletes below.
            List<String> objects = ServerUtils.deleteRowsFromTable(con, "object", "cid", cidStr, "id");
            for (String objectId : objects) {
                ServerUtils.deleteRowsFromTable(con, "object_param_value_address", "object_id", objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_date", "object_id", objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_list", "object_id", objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_text", "object_id", objectId, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
        return null;
    }

    /**
     * Binds the contract id to the single placeholder of the query and runs it.
     */
    private void executeDelete(String query, int cid) throws SQLException {
        PreparedStatement ps = getPS(query);
        ps.setInt(1, cid);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Builds the "tables" root element and appends the rows of each contract-related table under
     * it. Then it lets each of the contract's modules and each SerializeContract plugin write its
     * own data into the same element. Returns true only if nothing threw. The contract table goes
     * first, which restoreContractClone depends on when it reads the new contract id.
     */
    private boolean serializeContract(Document doc, int cid) {
        boolean result = false;
        try {
            String cidStr = String.valueOf(cid);
            Element tables = doc.createElement("tables");
            doc.appendChild(tables);
            ServerUtils.addItemsFromRS(con, tables, "contract", "id", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_service", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_status", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_account", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_balance", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_payment", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_charge", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_1", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_2", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_3", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_4", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_5", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_6", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_7", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_phone", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_phone_item", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "user_dispatch", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_tariff", "cid", cidStr, null, false, null, null);
            // add object params
            List<String> objects = ServerUtils.addItemsFromRS(con, tables, "object", "cid", cidStr, "id", false, null, null);
            for (String objectId : objects) {
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_address", "object_id", objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_date", "object_id", objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_list", "object_id", objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_text", "object_id", objectId, null, false, null, null);
            }
            // Each module and plugin gets its own XMLStreamWriter over a DOMResult on the tables
            // element, so what they write lands in the same document.
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            // serialize modules and services
            List<String> mids = ServerUtils.addItemsFromRS(con, tables, "contract_module", "cid", cidStr, "mid", false, null, null);
            for (String mid : mids) {
                String packageServer = modulesPackages.get(mid);
                // A module with no installed package has a null entry and is skipped, and so is a
                // module whose class cannot be loaded.
                if (packageServer != null) {
                    ApplicationModule am = getModule(packageServer);
                    if (am != null) {
                        am.serializeContract(cid, Utils.parseInt(mid), factory.createXMLStreamWriter(new DOMResult(tables)), false);
                    }
                }
            }
            for (SerializeContract p : BGPluginManagerServer.getManager().getInvokeablePoints(SerializeContract.class, false)) {
                p.serializeContract(con, cid, factory.createXMLStreamWriter(new DOMResult(tables)), false);
            }
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reflectively creates the class named "<packageServer>.Module" and initializes it with the
     * shared connection; each call makes a new instance. Returns null if loading, creating or init
     * fails.
     */
    private ApplicationModule getModule(String packageServer) {
        ApplicationModule result = null;
        try {
            result = (ApplicationModule) Class.forName(packageServer + ".Module").newInstance();
            result.init(con);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Serializes the contract and writes it into a zip named "<cid>$<title>.zip" in currentFolder.
     * It returns false when the packages were not loaded (then no serializing is done), when
     * serialization fails, when there is no current folder, or on any I/O error.
     */
    private boolean saveContract(int cid) {
        Document doc = XMLUtils.newDocument();
        boolean result = packagesLoaded && serializeContract(doc, cid);
        if (result) {
            if (currentFolder != null) {
                try {
                    String title = contractUtils.getContractTitle(cid, true);
                    // Slashes and backslashes in the title become "_" so the name cannot point
                    // into another folder. Example: cid 15 with title "A/1" gives "15$A_1.zip".
                    FileOutputStream fos = new FileOutputStream(currentFolder.getAbsolutePath() + "/" + cid + "$" + title.replace('\\', '_').replace('/', '_') + ".zip");
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    try {
                        // The zip holds one entry, archive.xml, encoded as cp1251;
                        // getArchiveContent decodes it with the same charset.
                        zos.putNextEntry(new ZipEntry("archive.xml"));
                        XMLUtils.serialize(doc, zos, "cp1251");
                        zos.closeEntry();
                    } finally {
                        zos.close();
                    }
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }
            } else {
                // The document was built but there is nowhere to write it, so the caller reports a
                // save error and skips deletion.
                result = false;
            }
        }
        return result;
    }

    /**
     * Lists the plain files of currentFolder whose names contain fileFilter, ignoring case; a null
     * filter returns all files. Without a current folder it logs and returns an empty list.
     */
    public List<File> getContractsFromArchive(String fileFilter) {
        List<File> result = new ArrayList<File>();
        if (currentFolder != null) {
            File list[] = currentFolder.listFiles();
            int size = list.length;
            for (int i = 0; i < size; i++) {
                File arch = list[i];
                if (arch.isFile()) {
                    if (fileFilter == null || arch.getName().toLowerCase().indexOf(fileFilter.toLowerCase()) >= 0) {
                        result.add(arch);
                    }
                }
            }
        } else {
            System.err.println("No archive folder find!");
        }
        return result;
    }

    /**
     * Reinserts every row of an archive under its original ids. Returns null on success, or the
     * collected error text. One failing table does not stop the other tables. The archive file is
     * deleted only when every insert succeeded.
     */
    public String restoreContract(String fileName) {
        String result = null;
        if (currentFolder != null) {
            try {
                // fileName comes from the caller, so the resolved path is checked to stay inside
                // currentFolder before it is opened.
                File zipFile = new File(currentFolder.getAbsolutePath() + "/" + fileName);
                if (isInsideFolder(currentFolder, zipFile) && zipFile.exists()) {
                    FileInputStream fis = new FileInputStream(zipFile);
                    try {
                    ZipUtils zu = new ZipUtils(fis);
                    byte[] xml = zu.getEntry(null);
                    if (xml != null) {
                        Document doc = XMLUtils.getDocumentBuilder().parse(new ByteArrayInputStream(xml));
                        Element tables = doc.getDocumentElement();
                        NodeList childs = tables.getChildNodes();
                        // Вставляем записи в таблицы
                        int size = childs.getLength();
                        // Only element children are rows; whitespace text nodes between them are
                        // skipped by the instanceof check.
                        for (int i = 0; i < size; i++) {
                            Node node = childs.item(i);
                            if (node instanceof Element) {
                                try {
                                    insertElementToBase((Element) node);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // Errors are added as separate lines, one per failed row,
                                    // naming the table.
                                    result = (result == null ? "" : result) + "\nОшибка вставки данных в таблицу:" + node.getNodeName();
                                }
                            }
                        }
                    } else {
                        result = "XML is Null!!";
                    }
                    } finally {
                        fis.close();
                    }
                    // Удаляем файл архива
                    if (result == null) {
                        if (!zipFile.delete()) {
                            result = "Archive delete error!";
                        }
                    }
                } else {
                    result = "Не найден файл:" + fileName;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = ex.getMessage();
            }
        } else {
            result = "No archive folder find!";
        }
        return result;
    }

    /**
     * Builds and runs an INSERT from one element: the element name is the table and each attribute
     * is a column. It returns ServerUtils.lastInsertId for the connection, or 0 when the table
     * does not exist, in which case the row is skipped without error.
     */
    private int insertElementToBase(Element el) throws SQLException {
        int result = 0;
        String tableName = el.getNodeName();
        // Tables missing from the database, such as those of a module that is no longer installed,
        // are skipped.
        if (ServerUtils.tableExists(con, tableName)) {
            StringBuffer query = new StringBuffer("INSERT INTO ");
            query.append(tableName);
            StringBuffer columns = new StringBuffer(); // список полей для INSERT
            StringBuffer values = new StringBuffer(); // список значений для INSERT
            List<String> params = new ArrayList<String>(); // значения, подставляемые в запрос
            NamedNodeMap attrs = el.getAttributes(); // Колонки таблицы (атрибуты узла)

            int size = attrs.getLength();
            // Columns and values are added in the same pass, so their order matches whatever order
            // NamedNodeMap gives.
            for (int i = 0; i < size; i++) {
                Node node = attrs.item(i);
                String col = node.getNodeName();
                String value = node.getNodeValue();
                // служебные атрибуты пропускаем
                if (!col.startsWith("_")) {
                    // npay_service_obect_* не содержат поля title
                    if (tableName.startsWith("npay_service_object_") && col.equals("title")) {
                        continue;
                    }
                    columns.append(col);
                    columns.append(",");
                    // Empty or zero dates become a literal NULL and are not bound. Example:
                    // cid="5" date1="" status="0" gives "( cid,date1,status ) VALUES(?,NULL,?)"
                    // with params "5" and "0".
                    if ((col.equals("date1") || col.equals("date2")) && (value.equals("") || value.equals("0000-00-00"))) {
                        values.append("NULL");
                    } else {
                        values.append("?");
                        params.add(value);
                    }
                    values.append(",");
                }
            }
            // Removes the trailing commas. An element with no usable attribute makes setLength(-1)
            // throw, and the restore loops catch and report that for the table.
            values.setLength(values.length() - 1);
            columns.setLength(columns.length() - 1);
            query.append(" ( ");
            query.append(columns);
            query.append(" ) ");
            query.append(" VALUES(");
            query.append(values);
            query.append(")");

            PreparedStatement ps = con.prepareStatement(query.toString());
            try {
                for (int i = 0; i < params.size(); i++) {
                    // Every value is bound as a string and the driver converts it to the column
                    // type.
                    ps.setString(i + 1, params.get(i));
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            // The clone restore uses this as the new contract id.
            result = ServerUtils.lastInsertId(con);
        }
        return result;
    }

    /**
     * Creates a copy of an archived contract under a new id and leaves the archive file in place,
     * so the same file can be cloned again. Returns null on success or the collected error text.
     */
    public String restoreContractClone(String fileName) {
        String result = null;
        if (currentFolder != null) {
            try {
                File zipFile = new File(currentFolder.getAbsolutePath() + "/" + fileName);
                if (isInsideFolder(currentFolder, zipFile) && zipFile.exists()) {
                    FileInputStream fis = new FileInputStream(zipFile);
                    try {
                    ZipUtils zu = new ZipUtils(fis);
                    byte[] xml = zu.getEntry(null);
                    if (xml != null) {
                        Document doc = XMLUtils.getDocumentBuilder().parse(new ByteArrayInputStream(xml));
                        Element tables = doc.getDocumentElement();
                        NodeList childs = tables.getChildNodes();
                        // Вставляем записи в таблицы
                        int size = childs.getLength();
                        // Only rows of these tables are copied; object, status, module, dispatch
                        // and module-written data are left out of the clone.
                        Set<String> kernelTables = getKernelTables();
                        // Stays 0 until the contract row has been inserted. Kernel rows seen
                        // before it, or after a failed contract insert, are skipped without an
                        // error.
                        int cid = 0;
                        for (int i = 0; i < size; i++) {
                            Node node = childs.item(i);
                            if (node instanceof Element) {
                                try {
                                    String tableName = node.getNodeName();
                                    // Dropping id lets the database assign a new key, which
                                    // insertElementToBase returns as the clone's cid.
                                    if (tableName.equals("contract")) {
                                        ((Element) node).removeAttribute("id");
                                        cid = insertElementToBase((Element) node);
                                    } else {
                                        if (kernelTables.contains(node.getNodeName())) {
                                            // Each copied row gets the new cid, and its own id is
                                            // dropped so it cannot clash with the original row.
                                            if (cid != 0) {
                                                ((Element) node).setAttribute("cid", String.valueOf(cid));
                                                ((Element) node).removeAttribute("id");
                                                insertElementToBase((Element) node);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    result = (result == null ? "" : result) + "\nОшибка вставки данных в таблицу:" + node.getNodeName();
                                }
                            }
                        }
                    } else {
                        result = "XML is Null!!";
                    }
                    } finally {
                        fis.close();
                    }
                } else {
                    result = "Не найден файл:" + fileName;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = ex.getMessage();
            }
        } else {
            result = "No archive folder find!";
        }
        return result;
    }

    /**
     * The fixed set of kernel tables that restoreContractClone copies to the new contract.
     */
    private Set<String> getKernelTables() {
        Set<String> result = new HashSet<String>();
        result.add("contract_account");
        result.add("contract_balance");
        result.add("contract_payment");
        result.add("contract_charge");

        result.add("contract_parameter_type_1");
        result.add("contract_parameter_type_2");
        result.add("contract_parameter_type_3");
        result.add("contract_parameter_type_4");
        result.add("contract_parameter_type_5");
        result.add("contract_parameter_type_6");
        result.add("contract_parameter_type_7");
        result.add("contract_parameter_type_phone");
        result.add("contract_parameter_type_phone_item");

        result.add("contract_tariff");
        result.add("contract_service");
        return result;
    }

    /**
     * Returns "/" for the archive root followed by the names of its subfolders, which are the
     * valid folder arguments for the constructor. It returns an empty list when there is no
     * archive root.
     */
    public List<String> getFolders() {
        List<String> result = new ArrayList<String>();
        if (archiveFolder != null) {
            File files[] = archiveFolder.listFiles();
            // "/" is the name initFolders treats as the root itself.
            result.add("/");
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    result.add(files[i].getName());
                }
            }
        } else {
            return result;
        }
        return result;
    }

    /**
     * Returns the archived XML as text, or an empty string when there is no folder, the file is
     * missing or outside the folder, the entry is absent, or reading fails.
     */
    public String getArchiveContent(String fileName) {
        String result = "";
        if (currentFolder != null) {
            try {
                File zipFile = new File(currentFolder.getAbsolutePath() + "/" + fileName);
                if (isInsideFolder(currentFolder, zipFile) && zipFile.exists()) {
                    FileInputStream fis = new FileInputStream(zipFile);
                    try {
                        ZipUtils zu = new ZipUtils(fis);
                        byte[] xml = zu.getEntry(null);
                        if (xml != null) {
                            // Decodes with the same charset used when saving the entry.
                            result = new String(xml, "Cp1251");
                        }
                    } finally {
                        fis.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first. Example: base
     * /a/archive with file /a/archive/../etc gives /a/etc and returns false. The separator is
     * added so that /a/archive2 is not taken as inside /a/archive.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Equality allows the base folder itself.
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Test
     */
    public static void main(String[] args) throws Exception {
        // Manual run that removes one contract with archiving against the configured database.
        Setup setup = new Setup("data.data");
        // Modules, the event bus and the event processor must be set up before any removal,
        // because removeContract fires events through EventProcessor.getProcessor().
        Server.loadModules(setup);
        BillingEventBus.initBus(setup, true, false);
        EventProcessor.initProcessor(setup, false, new ModuleEventProcessor());
        ContractRemover cr = new ContractRemover(setup, setup.getDBConnectionFromPool(), "/");
        List<Integer> cids = new ArrayList<Integer>();
        cids.add(new Integer(2241));
        // Prints the error lines, which are empty when the removal succeeded.
        System.out.print(cr.removeContracts(cids, true));
        // Waits for published bus events before the JVM is stopped, so they are not lost.
        BillingEventBus.waitPublished();
        System.exit(0);
    }//main
}//ContractRemover
