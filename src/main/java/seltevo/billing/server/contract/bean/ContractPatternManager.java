/*
 * Loads, saves and fills contract patterns kept in the contract_pattern table with their linked
 * services and modules, and builds new contract titles from a pattern's name template. Loading
 * reads the row and parses the data column as an XML document. It takes status and dtl from that
 * document's general element, then reads the service and module link tables by the pattern ID.
 * Saving first writes status, dtl and objects back into that XML, then inserts or updates the row
 * and rewrites both link tables. Title building turns the template into a regex, scans existing
 * contract titles for the highest counter and substitutes date, card and counter values.
 */
package seltevo.billing.server.contract.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Управление шаблонами контракта.
 */
public class ContractPatternManager {

    /**
     * Keys for the titleParams map of getContractTitle: the card value is cast to Integer and the
     * card_series value to String, so a value of another type fails there.
     */
    public static final String TITLE_PARAM_CARD = "card";
    public static final String TITLE_PARAM_CARD_SERIES = "card_series";

    /**
     * Connection supplied by the caller and used by every instance method; this class closes only
     * the statements it prepares, never the connection.
     */
    private Connection con;

    public ContractPatternManager(Connection con) {
        this.con = con;
    }

    /**
     * Вернуть шаблон.
     */
    public ContractPattern getPattern(int id) {
        // Stays null both when no row has this ID and when any exception occurs, since errors are
        // only printed here.
        ContractPattern result = null;
        String query = null;
        PreparedStatement ps = null;

        try {
            query = "SELECT * FROM contract_pattern WHERE id=?";
            ps = con.prepareStatement(query);
            try {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new ContractPattern();
                // loadContractPattern runs the service and module queries on the same connection
                // while this statement is still open.
                loadContractPattern(result, rs);
            }
            } finally {
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Загрузить шаблон.
     */
    private void loadContractPattern(ContractPattern result, ResultSet rs) throws SQLException {
        // An empty or null data column leaves setData uncalled, so deserializePattern works on
        // whatever document the pattern object already has.
        byte[] data = rs.getBytes("data");
        // достаем параметры из xml
        if (data != null && data.length > 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            result.setData(XMLUtils.parseDocument(bais));
        }

        // Runs before the columns are copied, so the dtl column read below overwrites the
        // days-to-live taken from XML, while status comes only from XML.
        deserializePattern(result);

        result.setID(rs.getInt("id"));
        result.setClosesumma(rs.getFloat("closesumma"));
        // разбираем список тарифных планов
        result.setTariffPlanList(Utils.stringToList(rs.getString("tpid")));
        result.setGroups(rs.getLong("groups"));
        result.setDaysToLive(rs.getInt("dtl"));
        result.setFc(rs.getInt("fc"));
        result.setFirmID(rs.getInt("pfid"));
        result.setMode(rs.getInt("mode"));
        result.setParamsGroupID(rs.getInt("pgid"));
        result.setTitle(rs.getString("title"));
        // tpid goes through stringToList, while tgid and scrid go through stringToIntegerList;
        // saving writes all three back with listToString.
        result.setTariffGroupList(Utils.stringToIntegerList(rs.getString("tgid")));
        result.setScriptList(Utils.stringToIntegerList(rs.getString("scrid")));
        result.setNamePattern(rs.getString("name_pattern"));
        result.setPatternID(rs.getInt("patid"));

        // подключенные услуги
        List<String> services = new ArrayList<String>();
        String query = "SELECT sid FROM contract_pattern_services WHERE pid=?";
        PreparedStatement ps = con.prepareStatement(query);
        try {
        // Uses the ID set above, so the id column must be copied before these link queries run.
        ps.setInt(1, result.getID());
        ResultSet rsServices = ps.executeQuery();
        while (rsServices.next()) {
            services.add(rsServices.getString(1));
        }
        } finally {
            ps.close();
        }
        result.setServiceList(services);

        // подключенные модули
        List<String> modules = new ArrayList<String>();
        query = "SELECT mid FROM contract_pattern_modules WHERE pid=?";
        ps = con.prepareStatement(query);
        try {
        ps.setInt(1, result.getID());
        ResultSet rsModules = ps.executeQuery();
        while (rsModules.next()) {
            modules.add(rsModules.getString(1));
        }
        result.setModuleList(modules);

        } finally {
            ps.close();
        }
    }

    /**
     * Сохранить шаблон.
     */
    public void updateContaractPattern(String id, ContractPattern pattern) {
        try {
            String query = null;
            PreparedStatement ps = null;

            // Writes status, dtl and objects into the XML document before it is serialized into
            // the data column below. Each call replaces the general element.
            serializePattern(pattern);

            // The literal ID "new" selects an INSERT whose generated key becomes the pattern ID;
            // any other value is parsed as the ID of the row to update, with -1 passed as the
            // parse default.
            if ("new".equals(id)) {
                query = "INSERT INTO contract_pattern ( title, closesumma, tpid, groups, mode, pgid, pfid, fc, dtl, tgid, scrid, name_pattern, data, patid ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                query = "UPDATE contract_pattern SET title=?, closesumma=?, tpid=?, groups=?, mode=?, pgid=?, pfid=?, fc=?, dtl=?, tgid=?, scrid=?, name_pattern=?, data=?, patid=? WHERE id=?";
                ps = con.prepareStatement(query);
                // The WHERE id is parameter 15 because the 14 SET columns take indexes 1 to 14 in
                // the same order as the INSERT column list.
                ps.setInt(15, Utils.parseInt(id, -1));
            }
            ps.setString(1, pattern.getTitle());
            ps.setFloat(2, pattern.getClosesumma());
            ps.setString(3, Utils.listToString(pattern.getTariffPlanList()));
            ps.setLong(4, pattern.getGroups());
            ps.setInt(5, pattern.getMode());
            ps.setInt(6, pattern.getParamsGroupID());
            ps.setInt(7, pattern.getFirmID());
            ps.setInt(8, pattern.getFc());
            ps.setInt(9, pattern.getDaysToLive());
            ps.setString(10, Utils.listToString(pattern.getTariffGroupList()));
            ps.setString(11, Utils.listToString(pattern.getScriptList()));
            ps.setString(12, pattern.getNamePattern());

            // The XML, now holding the fresh general element, is stored as UTF-8 bytes in the data
            // column that loadContractPattern parses back.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            XMLUtils.serialize(pattern.getData(), bos, "UTF-8");
            ps.setBytes(13, bos.toByteArray());

            ps.setInt(14, pattern.getPatternID());
            ps.executeUpdate();

            if (id.equals("new")) {
                // Reads the key that the INSERT produced, which is why that statement was prepared
                // with RETURN_GENERATED_KEYS.
                pattern.setID(ServerUtils.lastInsertId(ps));
            } else {
                pattern.setID(Utils.parseInt(id, -1));
            }

            ps.close();

            // Links are replaced, not merged: every row for this pattern is deleted, then one row
            // is inserted per list entry, so an empty list leaves no links.
            query = "DELETE FROM contract_pattern_services WHERE pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, pattern.getID());
            ps.executeUpdate();
            ps.close();

            query = "INSERT INTO contract_pattern_services(pid, sid) VALUES (?, ?)";
            ps = con.prepareStatement(query);
            ps.setInt(1, pattern.getID());
            for (String serviceId : pattern.getServiceList()) {
                ps.setString(2, serviceId);
                ps.executeUpdate();
            }
            ps.close();

            // Modules go through the same delete-then-insert rewrite as services.
            query = "DELETE FROM contract_pattern_modules WHERE pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, pattern.getID());
            ps.executeUpdate();
            ps.close();

            query = "INSERT INTO contract_pattern_modules(pid, mid) VALUES (?, ?)";
            ps = con.prepareStatement(query);
            ps.setInt(1, pattern.getID());
            for (String moduleId : pattern.getModuleList()) {
                ps.setString(2, moduleId);
                ps.executeUpdate();
            }
            ps.close();
        } catch (Exception ex) {
            // Errors are printed and rethrown unchecked, so the caller sees a failed save. A failure after the
            // main row is written leaves services or modules partly rewritten.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Сериализовать параметры шаблона в xml.
     */
    private void serializePattern(ContractPattern pattern) {
        // Requires pattern.getData() to hold a document; the new general element is appended under
        // its root element.
        Element data = pattern.getData().getDocumentElement();
        Element old;
        // selectElement yields one match per call, so the loop repeats until no data/general
        // element remains, and after the append exactly one is left.
        while ((old = XMLUtils.selectElement(pattern.getData(), "//data/general")) != null) {
            old.getParentNode().removeChild(old);
        }
        Element general = data.getOwnerDocument().createElement("general");
        data.appendChild(general);

        // Status and dtl are written as decimal text, which deserializePattern parses back with
        // Utils.parseInt.
        general.setAttribute("status", pattern.getStatus() + "");
        general.setAttribute("dtl", pattern.getDaysToLive() + "");

        if (Utils.notBlankString(pattern.getObjectString())) {
            Element objectsElem = data.getOwnerDocument().createElement("objects");
            general.appendChild(objectsElem);

            // The object string is a comma-separated list of type:amount pairs; for example,
            // "3:2,5:1" gives two object elements, type 3 with amount 2 and type 5 with amount 1.
            // A pair without a colon throws ArrayIndexOutOfBoundsException, which the save turns
            // into a RuntimeException.
            String[] pairs = pattern.getObjectString().split(",");
            for (String pair : pairs) {
                String[] curObject = pair.split(":");
                Element objElement = objectsElem.getOwnerDocument().createElement("object");
                objectsElem.appendChild(objElement);
                objElement.setAttribute("type", curObject[0]);
                objElement.setAttribute("amount", curObject[1]);
            }
        }
    }

    /**
     * Десериализовать параметры шаблона из xml.
     */
    private void deserializePattern(ContractPattern pattern) {
        // Without a general element, status and days-to-live keep their current values.
        Element general = XMLUtils.selectElement(pattern.getData(), "//data/general");
        if (general != null) {
            pattern.setStatus(Utils.parseInt(general.getAttribute("status")));
            pattern.setDaysToLive(Utils.parseInt(general.getAttribute("dtl")));
        }
    }

    /**
     * Паттерн обработки данных шаблона
     */
    private static final Pattern patternTitle = Pattern.compile("\\$\\{(.+?)(?:(?:\\:(.+?))?|(\\d)?)\\}");

    /**
     * Сформировать название договора по указанному шаблону.
     *
     * @param con Соединение с БД
     * @param pattern Шаблон договора
     * @param date Дата заведения договора
     * @return Рассчитанное наименование
     */
    public static String getContractTitle(Connection con, ContractPattern pattern, Calendar date) throws SQLException {
        // Passes an empty parameter map, so card and card_series variables are replaced by "0".
        return getContractTitle(con, pattern, date, Collections.<String, Object>emptyMap());
    }

    /**
     * Сформировать название договора по указанному шаблону. Номер ${N}
     * берётся как максимальный из уже существующих договоров плюс один.
     *
     * @param con Соединение с БД
     * @param pattern Шаблон договора
     * @param date Дата заведения договора
     * @param titleParams Параметры заполнения шаблона.
     * @return Рассчитанное наименование
     */
    public static String getContractTitle(Connection con, ContractPattern pattern, Calendar date, Map<String, Object> titleParams) throws SQLException {
        // контейнер для результата
        String result = null;
        try {
            String namePattern = pattern.getNamePattern();
            StringBuffer regexp = new StringBuffer("^");
            Pattern p = Pattern.compile("\\$\\{([\\w_]+)([\\d]*)\\}");
            // One PatternPart per variable, in template order.
            List<PatternPart> parts = new ArrayList<PatternPart>(3);
            // Group index of the last N variable in the generated regexp, or 0 if there is none.
            // It works as a group index because each variable adds exactly one capture group, and
            // quoteRegex stops literal parentheses from adding more.
            int numberPosition = 0;
            // With no template but with a card parameter, a default template is used: a K prefix,
            // the card number formatted as 00000, and the year in yy form.
            if (Utils.isEmptyString(namePattern) && titleParams.containsKey(TITLE_PARAM_CARD)) {
                namePattern = "K${card:00000}-${time:yy}";
            }
            int pos = 0;
            int elementPos = 0;
            // Variables look like ${name}, ${name:format} or ${nameD}, where D is one digit giving
            // a width: ${N4} gives letter N and count 4, and ${card:00000} gives format 00000.
            // Literal text is escaped in the regexp, so regex metacharacters in it match
            // literally.
            Matcher m = patternTitle.matcher(namePattern);
            while (m.find()) {
                elementPos++;
                int start = m.start();
                int end = m.end();
                // Literal text between variables; pos then moves past the variable, so the tail
                // after the last one is appended once the loop ends.
                regexp.append(quoteRegex(namePattern.substring(pos, start)));
                pos = end;

                // Group 1 is the name, group 2 the text after a colon and group 3 the single
                // digit. The lazy name first tries one character, so for ${NR3} the regex
                // backtracks until name NR and digit 3 fit before the closing brace.
                String letter = m.group(1);
                String format = m.group(2);
                int count = Utils.parseInt(m.group(3), 0);

                // A digit width matches exactly that many digits, for example ^A-([0-9]{4})$ for
                // A-${N4}; without a width, any run of Latin or Cyrillic letters, digits and
                // underscores matches.
                if (count > 0) {
                    regexp.append("(");
                    regexp.append("[0-9]").append("{").append(count).append("}");
                    regexp.append(")");
                } else {
                    regexp.append("(");
                    regexp.append("[0-9a-zA-Zа-яА-Я_]+");
                    regexp.append(")");
                }
                PatternPart pp = new PatternPart();
                pp.letter = letter;
                pp.count = count;
                pp.format = format;
                parts.add(pp);
                if (letter.equals("N")) {
                    numberPosition = elementPos;
                }
            }
            regexp.append(quoteRegex(namePattern.substring(pos)));
            regexp.append("$");
            int lastNumber = 0;
            // Existing titles are read only when an N counter is present; otherwise lastNumber
            // stays 0 and becomes 1.
            if (numberPosition > 0) {
                p = Pattern.compile(regexp.toString());
                // REGEXP BINARY makes the MySQL match case-sensitive on bytes; the same regexp is
                // then applied in Java to pull out the number group.
                String query = "SELECT title FROM contract WHERE title REGEXP BINARY ?";
                PreparedStatement ps = con.prepareStatement(query);
                try {
                    ps.setString(1, regexp.toString());
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        m = p.matcher(rs.getString(1));
                        // Every row returned by REGEXP BINARY must also match the Java pattern;
                        // otherwise group() throws and the method fails.
                        m.find();
                        // For example, for A-${N4} with existing titles A-0007 and A-0012,
                        // lastNumber ends at 12 and the new title becomes A-0013.
                        int number = Utils.parseInt(m.group(numberPosition), 0);
                        if (number > lastNumber) {
                            lastNumber = number;
                        }
                    }
                    rs.close();
                } finally {
                    ps.close();
                }
            }
            lastNumber++;
            // Substitution works on the template text: each part's getFullString regex replaces
            // every occurrence of that variable.
            result = namePattern;
            PatternPart NRpart = null;
            for (PatternPart pp : parts) {
                if (pp.letter.equals("N")) {
                    // The counter is formatted with a DecimalFormat pattern built from "0" and the
                    // variable's width.
                    DecimalFormat df = new DecimalFormat(Utils.multiLetter("0", pp.count));
                    result = result.replaceAll(pp.getFullString(), df.format(lastNumber));
                } else if (pp.letter.equals("NR")) {
                    // NR is only remembered here and filled after the loop, so its surrounding
                    // text already has every other variable replaced before the database is
                    // searched.
                    NRpart = pp;
                } else if (pp.letter.equals("Y")) {
                    DateFormat df = null;
                    // ${Y2} gives a two-digit year; any other Y variable, including ${Y} and
                    // ${Y4}, gives four digits.
                    if (pp.count == 2) {
                        df = new SimpleDateFormat("yy");
                    } else {
                        df = new SimpleDateFormat("yyyy");
                    }
                    result = result.replaceAll(pp.getFullString(), df.format(date.getTime()));
                } else if ("card_login".equals(pp.letter) || "card".equals(pp.letter)) {
                    // A width takes precedence over a format: ${card5} pads by width, and
                    // ${card:00000} formats through DecimalFormat, so card 42 gives 00042. A
                    // missing card value writes 0 for the variable.
                    Integer login = (Integer) titleParams.get(TITLE_PARAM_CARD);
                    if (login != null) {
                        if (pp.count > 0) {
                            DecimalFormat df = new DecimalFormat(Utils.multiLetter("0", pp.count));
                            result = result.replaceAll(pp.getFullString(), df.format(login));
                        } else if (Utils.notEmptyString(pp.format)) {
                            DecimalFormat df = new DecimalFormat(pp.format);
                            result = result.replaceAll(pp.getFullString(), df.format(login));
                        } else {
                            result = result.replaceAll(pp.getFullString(), String.valueOf(login));
                        }
                    } else {
                        result = result.replaceAll(pp.getFullString(), "0");
                    }
                } else if (pp.letter.equals("card_series")) {
                    String serial = (String) titleParams.get(TITLE_PARAM_CARD_SERIES);
                    if (serial != null) {
                        result = result.replaceAll(pp.getFullString(), serial);
                    } else {
                        result = result.replaceAll(pp.getFullString(), "0");
                    }
                } else if ("time".equals(pp.letter)) {
                    if (Utils.isEmptyString(pp.format)) {
                        pp.format = "yy";
                    }
                    SimpleDateFormat df = new SimpleDateFormat(pp.format);
                    result = result.replaceAll(pp.getFullString(), df.format(date.getTime()));
                }
            }
            if (NRpart != null) {
                DecimalFormat df = new DecimalFormat(Utils.multiLetter("0", NRpart.count));
                // For example, with result K${NR3}/x and existing titles K007/x and K011/x, the
                // next number is 12, written as 012.
                int lastCurNumber = getLastContractWithPattern(result, NRpart.count, con);
                result = result.replaceAll(NRpart.getFullString(), df.format(lastCurNumber));
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.toString());
        }
        return result;
    }

    /**
     * Определяет следующий свободный номер для переменной ${NR} шаблона.
     * Договоры выбираются по частям названия до и после переменной, номер
     * извлекается регулярным выражением.
     *
     * @param currentTitle - текущий шаблон
     * @param numsCount - количество цифр в шаблоне ${NR}
     * @param con - соединение с БД
     * @return максимальный занятый номер плюс один, либо 0, если вокруг переменной нет текста
     * @throws SQLException возможно SQL-исключение
     */
    private static int getLastContractWithPattern(String currentTitle, int numsCount, Connection con) throws SQLException {
        int result = 0;
        // Splits the partly filled title at ${NR} followed by the same width; the text before it
        // becomes partone and the text after it parttwo.
        Pattern nrPattern = Pattern.compile("([\\S\\s]*)\\$\\{NR" + numsCount + "\\}([\\S\\s]*)");
        String partone = null;
        String parttwo = null;
        Matcher m = nrPattern.matcher(currentTitle);
        if (m.find()) {
            partone = m.group(1);
            parttwo = m.group(2);
        }
        //Если в шаблоне присутствуют только используемые шаблонные переменные, то нет смысла запрашивать номера договоров.
        if (Utils.isBlankString(partone) && Utils.isBlankString(parttwo)) {
            // Returns 0 rather than 1 here, so a title made only of ${NR3} becomes 000.
            return result;
        }
        String query = "SELECT title FROM contract WHERE title LIKE ?";
        PreparedStatement ps = con.prepareStatement(query);
        // The LIKE filter only narrows the rows, since _ or % inside the parts also act as
        // wildcards; the regex below decides which rows count.
        ps.setString(1, partone + "%" + parttwo);
        ResultSet rs = ps.executeQuery();
        // The surrounding text is escaped, so its regex metacharacters match literally. The
        // match is unanchored, and rows whose number does not parse are skipped.
        Pattern takeNumPat = Pattern.compile(quoteRegex(partone) + "(\\d{" + numsCount + "})" + quoteRegex(parttwo));
        while (rs.next()) {
            try {
                Matcher takeNum = takeNumPat.matcher(rs.getString(1));
                if (takeNum.find()) {
                    int number = Utils.parseInt(takeNum.group(1));
                    if (number > result) {
                        result = number;
                    }
                }
            } catch (Exception e) {

            }
        }
        rs.close();
        ps.close();
        // One more than the highest number found, or 1 when no row matched.
        return result + 1;
    }

    /**
     * Backslash-escapes each regex metacharacter in the list, so A.(1) becomes A\.\(1\); other
     * characters, such as - and /, are copied unchanged.
     */
    private static String quoteRegex(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * One template variable: its name, its digit width (0 when absent) and its colon format (null
     * when absent).
     */
    private static class PatternPart {

        public String letter;
        public int count;
        public String format;

        /**
         * Rebuilds the variable's source text as a regex for replaceAll; for example, ${N4} gives
         * \$\{N4\} and ${card:00000} gives \$\{card:00000\}.
         */
        public String getFullString() {
            StringBuffer result = new StringBuffer(10);
            result.append("\\$\\{");
            result.append(letter);
            if (format != null) {
                result.append(":").append(format);
            }
            if (count != 0) {
                result.append(count);
            }
            result.append("\\}");
            return result.toString();
        }
    }
}
