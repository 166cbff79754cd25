/*
 * Keeps the formatted address text in contract_parameter_type_2 in step with the address
 * directory, and renders addresses from templates. Each onUpdate* method queues a job on one
 * static executor and returns at once. The job borrows a pooled connection in init(), reads the
 * changed city, street, area, quarter or house, and loads the parameter rows that point at it. For
 * each row it fills a single AddressStruct, renders it with getAddress under the format key "cp."
 * plus the row's pid, and writes the text back through updatePS. getHouse and getHouseFrac split a
 * house string into its leading digits and the rest.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.WorkerTask;

public class AddressUtils
{
    private static final Logger logger = Logger.getLogger(AddressUtils.class);

    /**
     * Default template for the "new:" style, used when no format is configured. Each parenthesised
     * group wraps one ${key} with literal text and is dropped whole when that key's value is
     * blank. Example: with no index and city "X", "(${index})(, ${city})" first loses the index
     * group, then the city group becomes " X". The comma is stripped because nothing precedes the
     * group, but the space after it stays. The template has no ${comment} group, so the comment is
     * never shown with this default.
     */
    public static final String ADDRESS_FORMAT = "(${index})(, ${city})(, ${area})(, ${quarter})(, ${street})(, д. ${house})(${frac})(, кв. ${flat})( ${room})(, ${pod} под.)(, ${floor} эт.)";

    /**
     * Runs every address-update job off the caller's thread. The custom rejection handler makes a
     * saturated pool hold the submitting thread instead of discarding the job.
     */
    private static final Executor executor = WorkerTask.newFixedThreadPool("AddressUpdater",
            null,
            null,
            1,
            30,
            new RejectedExecutionHandler()
            {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                {
                    try
                    {
                        // getQueue() returns a BlockingQueue, and put waits until the queue has
                        // room, so execute() blocks the submitter rather than throwing.
                        executor.getQueue().put(r);
                    }
                    catch(InterruptedException e)
                    {
                        Thread.interrupted();
                        logger.error(e.getMessage(), e);
                    }
                }
            });

    /**
     * Shared plumbing for one update job: a borrowed connection, five prepared statements and
     * per-job title caches. Callers must run init() before any lookup and closePrepareStatements()
     * when done. Each anonymous subclass is built per call and run once by a worker, so the caches
     * begin empty and are touched by one thread only.
     */
    private static abstract class UpdateAddressInfoThread implements Runnable
    {
        /**
         * Caches map directory ids to titles. An id with no matching row is never stored, so it is
         * queried again on every request and keeps returning null.
         */
        private final HashMap<Integer, String> cityes = new HashMap<>();
        private final HashMap<Integer, String> streets = new HashMap<>();
        private final HashMap<Integer, String> quarters = new HashMap<>();
        private final HashMap<Integer, String> areas = new HashMap<>();

        protected final Setup setup;
        protected Connection con;
        protected PreparedStatement streetPS;
        protected PreparedStatement quarterPS;
        protected PreparedStatement areaPS;
        protected PreparedStatement cityPS;
        protected PreparedStatement updatePS;

        public UpdateAddressInfoThread(Setup setup)
        {
            this.setup = setup;
        }

        /**
         * Opens the connection and prepares every statement on it. The statements stay bound to
         * that connection until closePrepareStatements(), and the connection is returned in each
         * run()'s finally block.
         */
        protected void init()
        {
            con = setup.getDBConnectionFromPool();
            try
            {
                streetPS = con.prepareStatement("SELECT title from address_street WHERE id=?");
                quarterPS = con.prepareStatement("SELECT title from address_quarter WHERE id=?");
                areaPS = con.prepareStatement("SELECT title from address_area WHERE id=?");
                cityPS = con.prepareStatement("SELECT title from address_city WHERE id=?");
                updatePS = con.prepareStatement("UPDATE contract_parameter_type_2 SET address=? WHERE cid=? AND pid=?");
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Looks in the cache first and queries address_street only on a miss. Example: the first
         * call with id 5 runs the query and stores the title, and later calls with id 5 return it
         * without a query. Returns null when no street has that id. getCity, getQuarter and
         * getArea follow the same pattern with their own cache and statement.
         */
        protected final String getStreet(int id) throws SQLException
        {
            String result = streets.get(id);
            if(result == null)
            {
                streetPS.setInt(1, id);
                ResultSet rs = streetPS.executeQuery();
                if(rs.next())
                {
                    result = rs.getString(1);
                    streets.put(id, result);
                }
                rs.close();
            }
            return result;
        }

        protected final String getCity(int id) throws SQLException
        {
            String result = cityes.get(id);
            if(result == null)
            {
                cityPS.setInt(1, id);
                ResultSet rs = cityPS.executeQuery();
                if(rs.next())
                {
                    result = rs.getString(1);
                    cityes.put(id, result);
                }
                rs.close();
            }
            return result;
        }

        protected final String getQuarter(int id) throws SQLException
        {
            String result = quarters.get(id);
            if(result == null)
            {
                quarterPS.setInt(1, id);
                ResultSet rs = quarterPS.executeQuery();
                if(rs.next())
                {
                    result = rs.getString(1);
                    quarters.put(id, result);
                }
                rs.close();
            }
            return result;
        }

        protected final String getArea(int id) throws SQLException
        {
            String result = areas.get(id);
            if(result == null)
            {
                areaPS.setInt(1, id);
                ResultSet rs = areaPS.executeQuery();
                if(rs.next())
                {
                    result = rs.getString(1);
                    areas.put(id, result);
                }
                rs.close();
            }
            return result;
        }

        /**
         * Resolves the template for one format key and returns it with an "old:" or "new:" prefix,
         * for the private getAddress(String, AddressStruct). The lookup order is shown for pid 7:
         * first "address.format.cp.7", then "address.format". If both are blank, it tries
         * "addrs.format.cp.7", then "addrs.format", then ADDRESS_FORMAT. The second argument of
         * setup.get serves as the fallback.
         */
        protected final String getAddressFormat(String formatKey)
        {
            String addressFormat = setup.get("address.format." + formatKey, setup.get("address.format", null));
            if(Utils.notBlankString(addressFormat))
            {
                addressFormat = "old:" + addressFormat;
                // In the old style, pre-filling id -1 makes getQuarter(-1) and getArea(-1) return
                // the placeholder text without a query. The seed is repeated on every call.
                quarters.put(-1, "Не указано");
                areas.put(-1, "Не указано");
            }
            else
            {
                addressFormat = setup.get("addrs.format." + formatKey, setup.get("addrs.format", AddressUtils.ADDRESS_FORMAT));
                addressFormat = "new:" + addressFormat;
            }
            return addressFormat;
        }

        /**
         * Closes the five statements made by init(). This is reached only when the job's SQL work
         * finished without an exception. The connection itself is closed separately in the finally
         * block.
         */
        protected void closePrepareStatements() throws SQLException
        {
            streetPS.close();
            quarterPS.close();
            areaPS.close();
            cityPS.close();
            updatePS.close();
        }
    }

    public static void onUpdateAddressCity(final Setup setup, final int cityId)
    {
        onUpdateAddressCity(setup, cityId, null);
    }

    /**
     * Queues the rebuild of every stored address whose house lies on a street of the given city,
     * then returns immediately. The optional callable runs on the worker after the connection is
     * returned, whether or not the SQL succeeded. Any exception it throws is only printed.
     */
    public static void onUpdateAddressCity(final Setup setup, final int cityId, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    // The city title is read straight through cityPS, not through getCity, so it
                    // is not cached. It is set once on the struct and reused for every row.
                    cityPS.setInt(1, cityId);
                    ResultSet rs = cityPS.executeQuery();

                    // If the city id does not exist, no address is touched and the job goes
                    // straight to closing the statements.
                    if(rs.next())
                    {
                        AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setCity(rs.getString(1));
                        rs.close();

                        // The query uses LEFT JOINs, but the WHERE test on street.cityid drops
                        // parameter rows with no house or street, because their cityid is NULL.
                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, "
                                + " param.pod, param.floor, param.comment as param_comment"
                                + " FROM contract_parameter_type_2 as param"
                                + " LEFT JOIN address_house as house ON house.id=param.hid "
                                + " LEFT JOIN address_street as street ON street.id=house.streetid"
                                + " WHERE street.cityid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, cityId);
                        rs = ps.executeQuery();
                        // One AddressStruct serves every row. Each field the template reads,
                        // except the fixed city, is set again per row, so values from the previous
                        // row do not carry over. This matters because rendering may null out area,
                        // quarter or house.
                        while(rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));

                            addressStruct.setIndex(rs.getString("box_index"));
                            // The house number is read as an int, so a NULL house becomes "0". The
                            // "new:" renderer treats "0" as blank and removes the house group.
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            // getInt reads SQL NULL as 0. Non-positive entrance and floor numbers
                            // therefore become null, and their groups disappear in the new style.
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            // Each parameter can have its own format, keyed by "cp." and its pid,
                            // for example "cp.12". The update is matched on both cid and pid, so
                            // only that contract's parameter of that type changes.
                            updatePS.setString(1, AddressUtils.getAddress(getAddressFormat("cp." + pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        rs.close();
                    }
                    // Statements are closed here only on the success path. The finally below
                    // always hands the connection back through ServerUtils.
                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                // The callback runs after the connection is closed, so it sees any updates
                // committed by the job.
                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void onUpdateAddressStreet(final Setup setup, final int streetId)
    {
        onUpdateAddressStreet(setup, streetId, null);
    }

    /**
     * Same flow as onUpdateAddressCity, but keyed on the street. The street title is fixed for the
     * whole job. The city is looked up per row from street.cityid through the cache, and rows are
     * chosen by house.streetid.
     */
    public static void onUpdateAddressStreet(final Setup setup, final int streetId, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    streetPS.setInt(1, streetId);
                    ResultSet rs = streetPS.executeQuery();

                    if(rs.next())
                    {
                        AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setStreet(rs.getString(1));
                        rs.close();

                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room,"
                                + " param.pod, param.floor, param.comment as param_comment, street.cityid "
                                + " FROM contract_parameter_type_2 as param"
                                + " LEFT JOIN address_house as house ON house.id=param.hid "
                                + " LEFT JOIN address_street AS street ON house.streetid = street.id "
                                + " WHERE house.streetid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, streetId);
                        rs = ps.executeQuery();
                        while(rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            // The city id comes from the joined street row, since the house row
                            // carries only streetid.
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));

                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, AddressUtils.getAddress(getAddressFormat("cp." + pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        rs.close();
                    }
                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void onUpdateAddressArea(final Setup setup, final int areaId)
    {
        onUpdateAddressArea(setup, areaId, null);
    }

    /**
     * Same flow as onUpdateAddressCity, but the area title is fixed and rows are chosen by
     * house.areaid. City, street and quarter come from each row through the caches.
     */
    public static void onUpdateAddressArea(final Setup setup, final int areaId, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    areaPS.setInt(1, areaId);
                    ResultSet rs = areaPS.executeQuery();

                    if(rs.next())
                    {
                        AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setArea(rs.getString(1));
                        rs.close();

                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room,"
                                + " param.pod, param.floor, param.comment as param_comment, street.cityid "
                                + " FROM contract_parameter_type_2 as param"
                                + " LEFT JOIN address_house as house ON house.id=param.hid "
                                + " LEFT JOIN address_street AS street ON house.streetid = street.id "
                                + " WHERE house.areaid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, areaId);
                        rs = ps.executeQuery();
                        while(rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));

                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, AddressUtils.getAddress(getAddressFormat("cp." + pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        rs.close();
                    }
                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Convenience overload with no callback. The callback variant below is protected, so outside
     * code can only trigger quarter updates without one.
     */
    public static void onUpdateAddressQuarter(final Setup setup, final int quarterId)
    {
        onUpdateAddressQuarter(setup, quarterId, null);
    }

    /**
     * Same flow as onUpdateAddressCity, but the quarter title is fixed and rows are chosen by
     * house.quarterid. City, area and street are resolved per row through the caches.
     */
    protected static void onUpdateAddressQuarter(final Setup setup, final int quarterId, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    quarterPS.setInt(1, quarterId);
                    ResultSet rs = quarterPS.executeQuery();

                    if(rs.next())
                    {
                        AddressStruct addressStruct = new AddressStruct();
                        addressStruct.setQuarter(rs.getString(1));
                        rs.close();

                        String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room,"
                                + " param.pod, param.floor, param.comment as param_comment,street.cityid "
                                + " FROM contract_parameter_type_2 as param"
                                + " LEFT JOIN address_house as house ON house.id=param.hid "
                                + " LEFT JOIN address_street AS street ON house.streetid = street.id "
                                + " WHERE house.quarterid=? ";
                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, quarterId);
                        rs = ps.executeQuery();
                        while(rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));

                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));

                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);

                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, AddressUtils.getAddress(getAddressFormat("cp." + pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        rs.close();
                    }
                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void onUpdateHouse(final Setup setup, final int hid)
    {
        onUpdateHouse(setup, hid, null);
    }

    /**
     * Rebuilds the addresses of every parameter row attached to one house. Unlike the other jobs,
     * all the house-level parts are read once up front, and only the apartment-level fields change
     * between rows. The callback contract matches the other onUpdate* methods.
     */
    public static void onUpdateHouse(final Setup setup, final int hid, final Callable<?> callable)
    {
        executor.execute(new UpdateAddressInfoThread(setup)
        {
            @Override
            public void run()
            {
                try
                {
                    init();

                    // The house id is an int, so the concatenated text is a plain number. The join
                    // supplies street.cityid, because the house row holds only streetid.
                    String query = " SELECT house.*, street.cityid FROM address_house as house "
                            + " LEFT JOIN address_street AS street ON house.streetid = street.id WHERE house.id="
                            + hid;
                    ResultSet rs = con.createStatement().executeQuery(query);

                    // A missing house yields no row. Nothing is updated, and the job just closes
                    // its statements.
                    if(rs.next())
                    {
                        AddressStruct addressStruct = new AddressStruct();
                        // City, area, quarter and street are resolved once through the caches.
                        // They stay fixed for every parameter row of this house.
                        addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                        addressStruct.setArea(getArea(rs.getInt("areaid")));
                        addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                        addressStruct.setStreet(getStreet(rs.getInt("streetid")));

                        addressStruct.setIndex(rs.getString("box_index"));
                        addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                        addressStruct.setFrac(rs.getString("frac"));
                        rs.close();

                        // Only apartment-level columns are needed here, since the house-level
                        // parts are already in the struct.
                        query = "SELECT param.cid, param.pid, param.flat, param.room,"
                                + " param.pod, param.floor, param.comment AS param_comment"
                                + " FROM contract_parameter_type_2 AS param"
                                + " WHERE param.hid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, hid);
                        rs = ps.executeQuery();
                        while(rs.next())
                        {
                            final int pid = rs.getInt("pid");
                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, AddressUtils.getAddress(getAddressFormat("cp." + pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        updatePS.close();
                        ps.close();
                    }
                    // updatePS was already closed above. JDBC treats closing a closed statement as
                    // having no effect, so this second close is harmless.
                    closePrepareStatements();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                try
                {
                    if(callable != null)
                    {
                        callable.call();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Kept for older callers and renders with the "default" format key.
     */
    @Deprecated
    public static final String getAddress(Preferences setup, AddressStruct addressStruct)
    {
        return getAddress(setup, addressStruct, "default");
    }

    /**
     * Chooses the template the same way as getAddressFormat and renders it in one step. A
     * non-blank "address.format" setting selects the old style. Otherwise the "addrs.format" keys
     * or ADDRESS_FORMAT select the new style. Unlike getAddressFormat, it does not seed the id -1
     * caches.
     */
    public static final String getAddress(Preferences setup, AddressStruct addressStruct, String formatKey)
    {
        String address = setup.get("address.format." + formatKey, setup.get("address.format", null));
        if(Utils.notBlankString(address))
        {
            return getAddress("old:" + address, addressStruct);
        }
        else
        {
            address = setup.get("addrs.format." + formatKey, setup.get("addrs.format", AddressUtils.ADDRESS_FORMAT));
            return getAddress("new:" + address, addressStruct);
        }
    }

    /**
     * Renders a prefixed template and may change the passed AddressStruct as a side effect. The
     * old style fills a null area or quarter with the placeholder. The new style clears
     * placeholder values and a "0" house. A template with neither prefix is returned unchanged.
     */
    private static final String getAddress(String _address, AddressStruct addressStruct)
    {
        String address = _address;
        // Both prefix tests read the original _address, not the trimmed copy. So at most one
        // branch runs, even if the template text itself begins with a prefix.
        if(_address.startsWith("old:"))
        {
            address = address.substring(4);
            if(addressStruct.getArea() == null)
            {
                addressStruct.setArea("Не указано");
            }
            if(addressStruct.getQuarter() == null)
            {
                addressStruct.setQuarter("Не указано");
            }
            // In the old style each ${key} is replaced by plain substitution, and a null value
            // becomes whatever Utils.maskNull yields. The surrounding text is kept as written, and
            // placeholders without a line here, such as ${comment}, stay in the output.
            address = address.replaceAll("\\$\\{index\\}", Utils.maskNull(addressStruct.getIndex()));
            address = address.replaceAll("\\$\\{city\\}", Utils.maskNull(addressStruct.getCity()));
            address = address.replaceAll("\\$\\{area\\}", Utils.maskNull(addressStruct.getArea()));
            address = address.replaceAll("\\$\\{quarter\\}", Utils.maskNull(addressStruct.getQuarter()));
            address = address.replaceAll("\\$\\{street\\}", Utils.maskNull(addressStruct.getStreet()));
            address = address.replaceAll("\\$\\{house\\}", Utils.maskNull(addressStruct.getHouse()));
            address = address.replaceAll("\\$\\{frac\\}", Utils.maskNull(addressStruct.getFrac()));
            address = address.replaceAll("\\$\\{flat\\}", Utils.maskNull(addressStruct.getFlat()));
            address = address.replaceAll("\\$\\{room\\}", Utils.maskNull(addressStruct.getRoom()));
            address = address.replaceAll("\\$\\{pod\\}", Utils.maskNull(addressStruct.getPod()));
            address = address.replaceAll("\\$\\{floor\\}", Utils.maskNull(addressStruct.getFloor()));

        }


        if(_address.startsWith("new:"))
        {
            address = address.substring(4); 
            // Either placeholder spelling is cleared, so the area and quarter groups are removed
            // instead of printing the placeholder.
            if("Не указано".equals(addressStruct.getArea()) || "Не указан".equals(addressStruct.getArea())) {
                addressStruct.setArea(null);
            }
            if("Не указано".equals(addressStruct.getQuarter()) || "Не указан".equals(addressStruct.getQuarter())) {
                addressStruct.setQuarter(null);
            }
            if("0".equals(addressStruct.getHouse()))
                addressStruct.setHouse(null);

            
            // The calls follow the template's left-to-right order. This lets insertAddressPart see
            // an empty prefix before the first group that remains, and drop its leading comma. If
            // city were processed before index, the index group's text would still sit in front of
            // it, and the comma would stay.
            address = insertAddressPart(address, "index", addressStruct.getIndex());
            address = insertAddressPart(address, "city", addressStruct.getCity());
            address = insertAddressPart(address, "area", addressStruct.getArea());
            address = insertAddressPart(address, "quarter", addressStruct.getQuarter());
            address = insertAddressPart(address, "street", addressStruct.getStreet());
            address = insertAddressPart(address, "house", addressStruct.getHouse());
            address = insertAddressPart(address, "frac", addressStruct.getFrac());
            address = insertAddressPart(address, "flat", addressStruct.getFlat());
            address = insertAddressPart(address, "room", addressStruct.getRoom());
            address = insertAddressPart(address, "pod", addressStruct.getPod());
            address = insertAddressPart(address, "floor", addressStruct.getFloor());
            address = insertAddressPart(address, "comment", addressStruct.getComment());
        }

     
        return address;
    }

    // патерн для вставки части адреса (для каждой части будет создан свой патерн и сохранен здесь)
    protected static HashMap<String, Pattern> insertAddressPartPatterns = new HashMap<String, Pattern>(12);

    /**
     * Replaces the first group of the form "(prefix${key}suffix)" in address. A non-blank value
     * leaves prefix, value and suffix. A blank value deletes the whole group. Without a match, the
     * text is returned as is. Only the first occurrence of a key is handled per call. Compiled
     * patterns are kept per key for later calls.
     */
    private static String insertAddressPart(String address, String key, String value)
    {
        StringBuilder result = new StringBuilder(address.length());
        Pattern p = insertAddressPartPatterns.get(key);
        if(p == null)
        {
            // The prefix and suffix may contain only ASCII word characters, Cyrillic letters in
            // the two listed ranges, commas, periods, whitespace, square brackets, backslash,
            // slash and #. A group with any other literal character does not match, and its ${key}
            // stays in the output. The key goes into the regex unquoted, which works for the plain
            // word keys used here.
            p = Pattern.compile("\\(([\\w\u0430-\u044f\u0410-\u042f\\,\\.\\s\\[\\]\\\\/#]*)\\$\\{" + key + "\\}([\\w\u0430-\u044f\u0410-\u042f\\,\\.\\s\\[\\]\\\\/#]*)\\)");
            insertAddressPartPatterns.put(key, p);
        }
        Matcher m = p.matcher(address);
        // если найдена вставляемая часть
        if(m.find())
        {
            // то если она не пустая
            if(Utils.notBlankString(value))
            {
                // Example: for "5(, кв. ${flat})" and flat "12", the text before the match is "5".
                // The prefix is ", кв. " and the suffix is empty, giving "5, кв. 12".
                result.append(address.substring(0, m.start()));
                String prefix = m.group(1);
                if(prefix.startsWith(",") && result.length() == 0) // если префикс начинается с запятой, а перед ним ничего нет, т.е. это первый блок в строке адреса
                {
                    prefix = prefix.substring(1);
                }
                result.append(prefix);
                result.append(value);
                result.append(m.group(2));
                result.append(address.substring(m.end()));
            }
            // то если она пустая
            else
            {
                // For a blank value the group's own separators go too, so no stray comma is left.
                // Example: "5(, кв. ${flat})" becomes "5".
                result.append(address.substring(0, m.start()));
                result.append(address.substring(m.end()));
            }
        }
        else
        {
            result.append(address);
        }

        return result.toString();
    }
    
    /**
     * Returns everything from the first non-digit character onward. Examples: "12b" gives "b",
     * "12" gives "", "b12" gives "b12", and null or an empty string gives "".
     */
    public static String getHouseFrac(String value)
    {
        String result = "";
        if (value == null || value.isEmpty())
            return result;
        for (int index = 0; index < value.length(); index++)
        {
           if (Character.isDigit(value.charAt(index)))
               continue;
           return value.substring(index);
        }   
        return result;
    }
    
    /**
     * Returns only the leading run of digits. Examples: "12b" gives "12", "b12" gives "", "12"
     * gives "12", and null or an empty string gives "". Together with getHouseFrac, the two
     * results concatenate back to the input.
     */
    public static String getHouse(String value)
    {
        StringBuilder buf = new StringBuilder("");
        if (value == null || value.isEmpty())
            return buf.toString();
        for (int index = 0; index < value.length(); index++)
        {
           char ch = value.charAt(index);
           if (Character.isDigit(ch))
               buf.append(ch);
           else
               return buf.toString();
        }   
        return buf.toString();
    }   
}
