package seltevo.billing.server.call.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Базовый класс для работы с логинами модулей с возможностью привязки логина к объекту биллинга.
 */
public abstract class LoginManager
{
    /**
     * Подключение к БД
     */
    protected Connection con;
    /**
     * Имя таблицы с логинами.
     */
    protected String tableName;
    /**
     * Номер модуля для которого выполняется операция.
     */
    protected int mid;

    /**
     * Возвращает {@link LoginManager} для нужного модуля.
     * @param module имя модуля.
     * @param con подключение к БД.
     * @param mid ID модуля.
     * @return {@link LoginManager}.
     */
    public static LoginManager getLoginManager(String module, Connection con, int mid)
    {
        LoginManager result = null;
        Class<?> clazz = null;
        try
        {
            // Only "dialup" and "voiceip" are known. Any other name leaves clazz null, and the
            // method returns null instead of throwing.
            if(module.equals("dialup"))
                clazz = Class.forName("seltevo.billing.server.dialup.bean.DialUpLoginManager");
            else if(module.equals("voiceip"))
                clazz = Class.forName("seltevo.billing.server.voiceip.bean.VoiceIpLoginManager");
            if( clazz != null)
            {
                // Takes the first public constructor and passes (con, mid), so each module class
                // must have exactly one public constructor with the signature (Connection, int).
                result = (LoginManager)clazz.getConstructors()[0].newInstance(new Object[]{con, mid});
            }
        }
        catch(Exception e)
        {
            // Reflection failures are only printed, so the caller also gets null when the class is
            // missing or cannot be built.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Конструктор.
     * @param con подключение к БД.
     * @param mid ID модуля.
     */
    public LoginManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
        // The name is derived from the module id. For example, mid 3 gives user_login_3.
        this.tableName = "user_login_" + mid;
    }

    /**
     * Удаляет логин из БД.
     * @param id ID логина.
     */
    public void deleteLogin(int id)
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;

            // удаление из списка пользователей
            query = "DELETE FROM user_login_" + mid + " WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // удаление алиасов
            query = "DELETE FROM user_alias_" + mid + " WHERE login_id =?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // удаление логов по логину/паролю
            query = "DELETE FROM log_login_pswd WHERE mid=? AND lid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();

            // удаление списка параметров
            query = "DELETE FROM radius_pair_" + mid + " WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // удаление списка атрибутов из радиус папок
            if( ServerUtils.tableExists(con, "radius_pair_set_" + mid) )
            {
                query = "DELETE FROM radius_pair_set_" + mid + " WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();
            }

            // удаление привязок к IP адресам
            if( ServerUtils.tableExists(con, "radius_pair_ip_" + mid) )
            {
                query = "DELETE FROM radius_pair_ip_" + mid + " WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();
            }
        }
        catch (Exception e)
        {
            // Errors are only printed, so the caller cannot tell whether every table was cleaned.
            e.printStackTrace();
        }
    }

    /**
     * Возвращает логин по ID.
     * @param id ID логина.
     * @return {@link Login}.
     */
    public Login getLoginByID(int id)
    {
        Login result = null;
        try {
            String query = "SELECT * FROM " + tableName + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                result = getLoginFromResultSet(rs);
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;

    }

    /**
     * Переносит логин.
     * @param login логин переносимый в другой договор.
     * @param cidFrom исходный ID договора.
     * @param cidTo целевой ID договора.
     * @param objectTo ID объекта биллинга для переносимого логина.
     * @param userId ID пользователя.
     * @throws BaseException
     */
    public void moveLogin(Login login, int cidFrom, int cidTo, int objectTo, int userId) throws BaseException
    {
        // The start date is required. It is checked before anything is written.
        if(login.getDate1() == null)
            throw new BaseException("Невозможно перенести логин. Нет даты начала действия.");
        // An open-ended login gets the current time as its end. This only changes the passed
        // object, because the UPDATE below writes only cid and object_id.
        if(login.getDate2() == null)
            login.setDate2(new Date());
        try
        {
            // Runs before cid is changed, so module data handlers still see the login under
            // cidFrom in the database.
            moveLoginData(login, cidFrom, cidTo);
            String query = "UPDATE user_login_" + mid + " SET cid=?, object_id=? WHERE id=?";
            PreparedStatement psMoveLogin = con.prepareStatement(query);
            psMoveLogin.setInt(1, cidTo);
            psMoveLogin.setInt(2, objectTo);
            psMoveLogin.setInt(3, login.getId());
            psMoveLogin.executeUpdate();
            psMoveLogin.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new BaseException("Ошибка переноса: "+ e.getMessage());
        }

        // Memo writing is outside the try block. A failure here surfaces directly after the login
        // row has already been moved.
        ContractUtils cu = new ContractUtils( con );
        ContractMemoManager memoManager = new ContractMemoManager( con );
        ContractMemo memo = new ContractMemo();
        StringBuilder memoText = new StringBuilder( 300 );
        memoText.append( "Логин " ).append( login.getLogin() ).append( " перенесен из договора " )
                .append( cu.getContractTitle( cidFrom, true ) )
                .append( " в договор " ).append( cu.getContractTitle( cidTo, true ));
        memo.setSubject( "Перенесен логин" );
        memo.setComment( memoText.toString() );
        memo.setUserId( userId );
        memo.setContractId( cidFrom );
        memoManager.updateMemo( memo );
        // The same memo object is stored a second time for the target contract. Resetting the id
        // keeps the second call from carrying the id left by the first.
        memo.setId( 0 );
        memo.setContractId( cidTo );
        memoManager.updateMemo( memo );
    }

    /**
     * Переносит логин с определенной даты.
     * @param login логин переносимый в другой договор.
     * @param cidTo целевой ID договора.
     * @param objectTo ID объекта биллинга для переносимого логина.
     * @param dateClose дата закрытия логина.
     * @param dateOpen дата открытия логина.
     * @param userId ID пользователя.
     * @throws BaseException
     * @throws SQLException
     */
    public void wrapLogin(Login login, int cidTo, int objectTo, Date dateClose, Date dateOpen, int userId)
            throws BaseException, SQLException
    {
        if(login.getDate1() == null)
            throw new BaseException("Невозможно перенести логин. Нет даты начала действия.");

        // A login already closed on or before dateClose is left as it is, and nothing is moved or
        // recorded.
        if( login.getDate2() != null && TimeUtils.dateBeforeOrEq( login.getDate2(), dateClose) )
            return;
        
        // If the new period starts on or before the login's own start, there is nothing to split,
        // so the whole login is moved instead of copied.
        if( TimeUtils.dateBeforeOrEq( dateOpen, login.getDate1() ) )
        {
            moveLogin( login, login.getCid(), cidTo, objectTo, userId );
            return;
        }

        TableCopier tableCopier = new TableCopier( con );

        Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
        valueMap.put( "cid", new ColumnValue( true, cidTo ) );
        valueMap.put( "date1", new ColumnValue( true, dateOpen ) );
        valueMap.put( "object_id", new ColumnValue( true, objectTo ) );

        // This copies the source row under a new id with the target contract, object and start
        // date dateOpen. For example, a login from Jan 1, with dateClose Mar 31 and dateOpen Apr
        // 1, ends up as the old row covering Jan 1–Mar 31 and a new row starting Apr 1.
        int newLoginId = tableCopier.copyRecord( "user_login_" + mid,
            "id=" + login.getId(), valueMap );

        // The original row keeps its contract and is only closed at dateClose. That is why
        // login.getCid() is used as the source contract below.
        tableCopier.updateColumn( "user_login_" + mid, "date2",
            TimeUtils.formatSQLDate(dateClose), "id=" + login.getId() );
        login.setDate2( dateClose );

        // This is read before the aliases and attribute rows are copied, so loginTo reflects only
        // the copied user_login row.
        Login loginTo = getLoginByID( newLoginId );

        String aliasTable = "user_alias_" + mid;
        valueMap.clear();
        valueMap.put( "login_id", new ColumnValue( true, newLoginId ) );
        // Aliases are copied without a table-existence check, so user_alias_<mid> must exist. The
        // two radius tables below are copied only if present.
        tableCopier.copyRecord( aliasTable, "login_id=" + login.getId(), valueMap );

        String radiusAttributesTable = "radius_pair_" + mid;
        if( ServerUtils.tableExists( con, radiusAttributesTable ) )
        {
            valueMap.clear();
            valueMap.put( "id", new ColumnValue( true, newLoginId ) );
            tableCopier.copyRecord( radiusAttributesTable, "id=" + login.getId(), valueMap );
        }

        String attributeSetTable = "radius_pair_set_" + mid;
        if( ServerUtils.tableExists( con, attributeSetTable ) )
        {
            valueMap.clear();
            valueMap.put( "id", new ColumnValue( true, newLoginId ) );
            tableCopier.copyRecord( attributeSetTable, "id=" + login.getId(), valueMap );
        }

        doSpecificWrapActions(newLoginId, dateOpen, dateClose, login, tableCopier);

        ContractUtils cu = new ContractUtils( con );
        ContractMemoManager memoManager = new ContractMemoManager( con );
        ContractMemo memo = new ContractMemo();
        StringBuilder memoText = new StringBuilder( 300 );
        memoText.append( "Логин " ).append( login.getLogin() ).append( " перенесен из договора " )
                .append( cu.getContractTitle( login.getCid(), true ) )
                .append( " в договор " ).append( cu.getContractTitle( cidTo, true ) )
                .append( " с даты ").append( TimeUtils.formatDate( dateOpen ) );
        memo.setSubject( "Перенесен логин с даты" );
        memo.setComment( memoText.toString() );
        memo.setUserId( userId );
        memo.setContractId( login.getCid() );
        memoManager.updateMemo( memo );
        // Same reuse as in moveLogin: the id is reset so the target contract gets its own memo.
        memo.setId( 0 );
        memo.setContractId( cidTo );
        memoManager.updateMemo( memo );

        // Runs last, after the row split, the copies and both memos are done. srcLogin already
        // carries dateClose as date2.
        wrapLoginData( login, loginTo);
    }

    /**
     * Выполняет специфичные для модуля действия при переносе логина с даты.
     * @param newLoginId новый ID логина.
     * @param dateOpen дата начала действия.
     * @param dateClose дата закрытия логина.
     * @param login логин для переноса или увода.
     * @param tableCopier объект для копирования данных в таблицы.
     * @throws SQLException
     */
    protected abstract void doSpecificWrapActions(int newLoginId, Date dateOpen, Date dateClose, Login login,
            TableCopier tableCopier) throws SQLException;

    /**
     * Дополнительный для переноса данных при перемещении логина к другому договору.
     * @param login логин переносимый от одного договора к другому.
     * @param cidFrom исходный ID договора.
     * @param cidTo целевой ID договора.
     * @throws SQLException
     */
    protected abstract void moveLoginData(Login login, int cidFrom, int cidTo) throws SQLException;

    /**
     * Дополнительный для переноса данных при переносе или уводе логина.
     * @param srcLogin исходный (закрытый) логин.
     * @param dstLogin новый логин.
     * @throws SQLException
     */
    protected abstract void wrapLoginData(Login srcLogin, Login dstLogin) throws SQLException;

    /**
     * Выполняет пересчет после переноса/увода логина.
     * @param monthForRecalc год и месяц пересчета.
     * @param cid ID контракта на который осуществлен перенос или уведение.
     * @param loginId ID логина на который осуществлен перенос или уведение.
     * @throws SQLException
     */
    public abstract void recalcAfterMove(MonthForRecalc monthForRecalc, int cid, int loginId) throws SQLException;

    /**
     * Проверяет есть ли активные сессии по логину.
     * @param loginId ID логина.
     * @return true|false.
     */
    public boolean hasActiveSessions(int loginId)
    { return false; }

    /**
     * Возвращает алиасы логина.
     * @param lid ID логина.
     * @return Строку с алисами.
     */
    public String getLoginAliases(int lid)
    {
        StringBuffer aliases = new StringBuffer();
        PreparedStatement ps = null;
        String tableName = "user_alias_"+mid;
        try {
            if (ServerUtils.tableExists(con, tableName)) {
                // Output format is "[ a, b ]". With no aliases it is "[  ]". If the table is
                // missing, the result is an empty string.
                aliases.append("[ ");
                String query = "SELECT login_alias FROM " + tableName
                        + " WHERE login_id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, lid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    aliases.append(rs.isLast() ? rs.getString(1) : rs.getString(1) + ", ");
                }
                aliases.append(" ]");
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aliases.toString();
    }

    /**
     * Добавляет логин в БД.
     * @param login добавляемый логин.
     * @param setup настройки модулей.
     * @return добавленный логин {@link Login}.
     */
    public abstract Login addLogin(Login login, ModuleSetup setup);

    /**
     * Возвращает список логинов договора.
     * @param cid ID договора.
     * @return List<Login> {@link Login}.
     */
    public List<Login> getContractLogins(int cid)
    {
        List<Login> result = new ArrayList<Login>();
        String query = null;
        try
        {
            // Sorted by login. On a query error, the list holds whatever was read before the
            // failure.
            query = "SELECT * FROM " + tableName + " WHERE cid=? ORDER BY login";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                result.add(getLoginFromResultSet(rs));
            }
            ps.close();
            return result;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Возвращает логины договора в XML формате.
     * @param logins элемент для вставки
     * @param cid ID контракта
     */
    public void loginsList(Element logins, int cid) {
        loginsList(logins, cid, null, null);
    }

    /**
     * Возвращает логины договора в XML формате с учетом даты действия.
     * @param logins элемент для вставки
     * @param cid ID контракта
     */
    public void loginsList(Element logins, int cid, Date dateFrom, Date dateTo) {
        Document doc = logins.getOwnerDocument();
        for ( Login login : getContractLogins(cid)) {
            //Если переданы даты интервала  
            if( dateFrom != null && dateTo != null) {
                //Если логин не пересекается с интервалом пропускаем 
                if( !TimeUtils.checkDateIntervalsIntersection( login.getDate1(), login.getDate2(), dateFrom, dateTo ) )
                        continue;
            }
            String id = String.valueOf(login.getId());
            // The alias text is appended right after the login with no separator. For example,
            // 1234 with alias x gives "1234[ x ]".
            String title = login.getLogin() + getLoginAliases(login.getId());
            Element item = doc.createElement("item");
            logins.appendChild(item);
            item.setAttribute("id", id);
            item.setAttribute("title", title);
            item.setAttribute("date1", TimeUtils.formatDate(login.getDate1()));
            item.setAttribute("date2", TimeUtils.formatDate(login.getDate2()));
        }
    }

    /**
     * Возвращает заголовок логина.
     * @param lid ID логина.
     * @return Строку с заголовком.
     */
    public String getLoginTitle(int lid) {
        String title = "";
        Login login = getLoginByID(lid);
        if (login != null)
            title = login.getLogin() + "";
        return title;

    }

    /**
     * Обновляет пароль для логина.
     * @param lid ID логина.
     * @param pswd новый пароль.
     * @param userId пользователь изменивший пароль.
     */
    public void updatePassword(int lid, String pswd, int userId) {
        try {
            String query = "UPDATE user_login_" + mid
                    + " SET pswd=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, pswd);
            ps.setInt(2, lid);
            // The change is logged only when a row was actually updated, so an unknown id leaves
            // no log entry.
            int updated = ps.executeUpdate();
            ps.close();
            if (updated > 0) {
                logPswdChange(lid, userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Добавляет в журнал информацию о смене пароля.
     * @param lid ID логина.
     * @param userId пользователь изменивший пароль.
     */
    private void logPswdChange(int lid, int userId) {
        try {
            // Positional insert: the columns of log_login_pswd must be in the order time, user,
            // module, login.
            String query = "INSERT INTO log_login_pswd VALUES ( now(), ?, ?, ? )";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, userId);
            ps.setInt(2, mid);
            ps.setInt(3, lid);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Обновление записи логина в списке.
     * @param login логин для записи.
     */
    public abstract void updateLogin(Login login);

    /**
     * Обновляет AVP (attribute-value pairs) логина.
     * @param lid ID логина.
     * @param avp AVP в виде строки [][].
     * @throws SQLException
     */
    public final void updateAttributes(int lid, List<String[]> avp) throws SQLException
    {
        String query = null;
        PreparedStatement ps = null;
        // Replaces all pairs of the login. Because this runs outside any try block, a failure
        // during the inserts leaves the login with only part of its pairs or none.
        query = "DELETE FROM radius_pair_" + mid + " WHERE id=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.executeUpdate();
        ps.close();

        query = "INSERT INTO radius_pair_" + mid + " ( id, pair_name, pair_value, pair_realm ) "
                + "VALUES ( ?, ?, ?, ? )";
        ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        assert avp != null;
        for(String[] attr : avp)
        {
            // Each entry must be {name, value, realm}. Every element is trimmed, so a null element
            // throws NullPointerException. The asserts only run with assertions enabled.
            assert attr.length == 3;
            String name = attr[0].trim();
            String value = attr[1].trim();
            String realm = attr[2].trim();
            ps.setString(2, name);
            ps.setString(3, value);
            ps.setString(4, realm);
            ps.executeUpdate();
        }
        ps.close();
    }

    /**
     * Выгружает AVP (attribute-value pairs) из БД.
     * @param login логин.
     * @return {@link Map<String,List<String[]>>}
     */
    public final Map<String, List<String[]>> loadAVPPairs(Login login)
    {
        Map<String, List<String[]>> avp = new HashMap<String, List<String[]>>();
        try
        {
            StringBuilder query_sb = new StringBuilder();
            query_sb.append("SELECT pair_name, pair_value, pair_realm FROM radius_pair_");
            query_sb.append(mid);
            query_sb.append(" WHERE id=?");
            PreparedStatement ps = con.prepareStatement(query_sb.toString());
            ps.setInt(1, login.getId());
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                // Realm keys are trimmed and lowercased, and an empty realm is grouped under
                // "default". For example, " ISP " becomes "isp". Name and value are stored
                // untrimmed as {name, value}.
                String pair_realm = rs.getString(3).trim().toLowerCase();
                if(pair_realm.length() == 0)
                    pair_realm = "default";
                List<String[]> pairs = avp.get(pair_realm);
                if(pairs == null)
                {
                    pairs = new ArrayList<String[]>();
                    avp.put(pair_realm, pairs);
                }
                pairs.add(new String[] {
                    rs.getString(1), rs.getString(2)
                });
            }
            ps.close();
            return avp;
        }
        catch (Exception ex)
        {
            // On an error, the map returned holds the pairs read so far.
            ex.printStackTrace();
        }
        return avp;
    }

    /**
     * Выгружает данные для логина из {@link ResultSet}. 
     * @param rs - {@link ResultSet}.
     * @return Login с данными из rs.
     * @throws SQLException
     */
    protected abstract Login getLoginFromResultSet(ResultSet rs) throws SQLException;

    /**
     * Проверяет логин для договора на доступность создания в списке логинов.
     * @param setup настройки модуля.
     * @return null - если есть свободные логины, иначе строку с сообщением.
     */
    public String checkLoginAvailable(ModuleSetup setup)
    {
        String result = null;
        String query = null;
        PreparedStatement ps = null;
        try
        {
            int login = 0;
            int topNocardLogin = setup.getInt("top.nocard.login", 10000);
            // Looks only at logins below top.nocard.login, which defaults to 10000.
            query = "SELECT MAX(login) FROM user_login_" + mid + " WHERE login<" + topNocardLogin;
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                login = rs.getInt(1);
            }
            ps.close();
            // With no rows, MAX is NULL and getInt yields 0, so the candidate starts at 0.
            // Otherwise it is the next number; for example, a maximum of 57 gives 58.
            if(login <= 0) {
                login = 0;
            } else {
                login++;
            }
            if( login >= topNocardLogin )
            {
                result = "Нет свободных логинов в пределах top.nocard.login=" + topNocardLogin;
            }
        }
        catch (Exception e)
        {
            // On an exception the result stays null, which reads the same as "logins available".
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Проверяет заданный для логина login и дату действия по базе на конфликт.
     * <br> Условие конфликта:
     * <br> logins.login совпадает у двух и более логинов и их date1 и date2 пересекаются 
     * @param login объект "логин"
     * @return  null - нет конфликтов, иначе - строка с описанием ошибки
     */
    public String checkLogin(Login login)
    {
        java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate( login.getDate1() );
        java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate( login.getDate2() );
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            /**
             * Проверяем нет ли login в диапазоне дат в БД
             */
            query = "SELECT id FROM " + tableName + " WHERE login=? AND id!=? " + " AND (date1 IS NULL OR ? IS NULL OR date1<=?) AND (date2 IS NULL OR ? IS NULL OR date2>=?) "
                    + " LIMIT 1";
            ps = con.prepareStatement(query);
            ps.setInt(1, login.getLogin());
            // Excludes the login's own row, so it is not reported as conflicting with itself when
            // it is being updated.
            ps.setInt(2, login.getId());
            // Parameters 3 and 4 take this login's end and parameters 5 and 6 its start. Swapping
            // them would break the overlap test.
            ps.setDate(3, sqlDate2);
            ps.setDate(4, sqlDate2);
            ps.setDate(5, sqlDate1);
            ps.setDate(6, sqlDate1);
            rs = ps.executeQuery();
            if(rs.next())
            {
                StringBuilder error = new StringBuilder(200);
                error.append("Конфликт логина ");
                Login conflictLogin = getLoginByID( rs.getInt( 1 ) );
                if( conflictLogin != null )
                {
                    Contract contract = new ContractManager( con ).getContractByID( conflictLogin.getCid() );
                    if( contract != null )
                    {
                        error.append( ", договор ");
                        error.append( contract.getTitle() );
                    }
                }
                ps.close();
                return error.toString();
            }
            ps.close();
    	}
    	catch( Exception e )
    	{
            e.printStackTrace();
            // Errors are also returned as a non-null message, so callers treat them like a
            // conflict.
            return "Ошибка " + e.getMessage();
    	}
        return null;
    }

    /**
     * Проверяет заданные для логина alias и дату действия по базе на конфликт.
     * <br> Условие конфликта:
     * <br> aliases.login совпадает у двух и более логинов и их date1 и date2 пересекаются 
     * @param login логин "Login" логина к которому привязаны aliases
     * @param aliases набор aliases
     * @return  {@link String} or null - нет конфликтов
     */
    public String checkConflictAliases(Login login, Set<String> aliases)
    {
        java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate( login.getDate1() );
        java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate( login.getDate2() );
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            /**
             * Проверяем нет ли в БД alias в диапазоне дат от другого login для сравнения
             */
            query = "SELECT alias.login_id FROM user_alias_" + mid + " AS alias "
                  + " INNER JOIN user_login_" + mid + " AS login ON alias.login_id=login.id "
                  + " WHERE LCASE(alias.login_alias)=LCASE(?) AND alias.login_id!=? "
                  + " AND (login.date1 IS NULL OR ? IS NULL OR login.date1<=?) AND (login.date2 IS NULL OR ? IS NULL OR login.date2>=?) "
                  + " LIMIT 1";
            ps = con.prepareStatement(query);
            // Parameters 2–6 are bound once. Only the alias text in parameter 1 changes per
            // iteration.
            ps.setInt( 2, login.getId() );
            ps.setDate( 3, sqlDate2 );
            ps.setDate( 4, sqlDate2 );
            ps.setDate( 5, sqlDate1 );
            ps.setDate( 6, sqlDate1 );
            for( String token : aliases )
            {
                ps.setString(1, token);
                rs = ps.executeQuery();
                if(rs.next())
                {
                    StringBuilder error = new StringBuilder( 200 );
                    error.append( "Конфликт алиаса \"" );
                    error.append(token);
                    error.append("\" ");
                    Login conflictLogin = getLoginByID( rs.getInt( 1 ) );
                    if( conflictLogin != null )
                    {
                        Contract contract = new ContractManager( con ).getContractByID( conflictLogin.getCid() );
                        if( contract != null )
                        {
                            error.append( ", договор ");
                            error.append( contract.getTitle() );
                        }
                    }
                    // Stops at the first conflicting alias. Aliases after it are not checked.
                    ps.close();
                    return error.toString();
                }
                aliases.add(token);
                rs.close();
            }
            ps.close();
        }
        catch( SQLException e )
        {
            e.printStackTrace();
            return "Ошибка " + e.getMessage();
        }
        return null;
    }

    /**
     * Проверяет заданные для логина aliases на конфликт.
     * <br> Условие конфликта:
     * <br> aliases.login совпадает у двух и более логинов в рамках одного договора MID и их date1 и date2 пересекаются
     * @param login логин "Login" логина к которому привязаны aliases
     * @param aliases набор aliases
     * @return  {@link String} or null - нет конфликтов
     */
    public abstract String checkAliases(Login login, Set<String> aliases);

    /**
     * Заменяет aliases логина заданным набором.
     * @param lid ID логина.
     * @param aliases новый набор aliases.
     */
    public void updateAliases(int lid, Set<String> aliases)
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;
            // Existing aliases are deleted before the new set is inserted, so the set fully
            // replaces them. Aliases differing only in case are both inserted.
            query = "DELETE FROM user_alias_" + mid + " WHERE login_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, lid);
            ps.executeUpdate();
            ps.close();

            // Positional insert: user_alias_<mid> must have login id first and alias second. An
            // empty set leaves the login with no aliases.
            query = "INSERT INTO user_alias_" + mid + " VALUES ( ?, ? )";
            ps = con.prepareStatement(query);
            ps.setInt(1, lid);
            for(String al : aliases) {
                ps.setString(2, al);
                ps.executeUpdate();
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
