/*
 * Tracks which sessions hold each IP address, and lets several sessions share one address. All
 * changes go through lock-free compare-and-replace loops on a concurrent map. A freed address can
 * be released at once or after a delay set by ip.free.timeout, and tryOffer claims an address only
 * when no session holds it.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Множество адресов.
 */
public class IpAddressSet
{
    /**
     * Each value is either one WeakReference to a session or an array of at least two
     * WeakReferences when sessions share the address. add creates arrays of two or more, and
     * remove0 collapses an array of two back to a single reference, so an array of length one
     * never appears.
     */
    private final ConcurrentMap<Long, Object> map;
    private final Set<Long> keys;
    /**
     * Delay in seconds before a scheduled removal runs. It is 0, meaning immediate removal, when
     * the option is unset or no RadiusSetup exists.
     */
    private final long timeout;

    public IpAddressSet()
    {
        map = new ConcurrentHashMap<Long, Object>();
        keys = map.keySet();
        final RadiusSetup setup = RadiusSetup.getSetup();
        timeout = setup != null ? setup.getLong( "ip.free.timeout", 0 ) : 0;
    }

    public boolean containsKey( Object key )
    {
        return map.containsKey( key );
    }

    public Set<Long> keySet()
    {
        return keys;
    }

    /**
     * Each instance creates its own two-thread pool, which runs the delayed removals.
     */
    final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool( 2 );

    /**
     * Удалистить запись с учетом таймаута
     * @param address
     * @param value
     * @return
     */
    public boolean removeWithTimeout( final Long address, final DialUpSessionRealtime value )
    {
        // When a delay is set, the result is always true, even though the scheduled removal may
        // later find nothing to remove.
        if( timeout <= 0 )
            return remove0( address, value );

        scheduledExecutorService.schedule( new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception
            {
                return IpAddressSet.this.remove0( address, value );
            }
        }, timeout, TimeUnit.SECONDS );

        return true;
    }

    /**
     * удаляет запись принудительно
     * @param address
     * @return
     */
    public boolean removeAddress( final Long address )
    {
        // Removes the whole entry, whichever sessions it references.
        if(map.remove( address ) != null)
            return true;

        return false;
    }

    /**
     * Удалистить запись
     * @param value
     * @return
     */
    public boolean remove( final Long address, final DialUpSessionRealtime value )
    {
        return remove0( address, value );
    }

    /**
     * Removes one session's reference from an address. It returns false when the address is absent
     * or the session is not found there.
     */
    private boolean remove0( final Long address, final DialUpSessionRealtime value )
    {
        // Each failed conditional remove or replace means another thread changed the entry, so the
        // loop reads it again.
        retry:
        while( true )
        {
            Object o = map.get( address );

            if( o == null )
            {
                return false;
            }
            else if( o instanceof WeakReference )
            {
                @SuppressWarnings("unchecked")
                WeakReference<DialUpSessionRealtime> oldValue = (WeakReference<DialUpSessionRealtime>)o;

                // Sessions are compared by identity. A cleared weak reference yields null, so it
                // never matches a real session.
                if( oldValue.get() != value )
                {
                    return false;
                }
                else
                {
                    // If this conditional remove fails, the loop starts over with the fresh value.
                    if( map.remove( address, o ) )
                        return true;
                }
            }
            else
            {
                @SuppressWarnings("unchecked")
                WeakReference<DialUpSessionRealtime>[] array = (WeakReference<DialUpSessionRealtime>[])o;

                for( int i = 0, size = array.length; i < size; i++ )
                {
                    if( value == array[i].get() )
                    {
                        // With two holders, the survivor is stored as a plain reference: removing
                        // index 0 keeps array[1], and removing index 1 keeps array[0].
                        if( size == 2 )
                        {
                            if( map.replace( address, array, array[ 1 - i ] ) )
                                return true;

                            // запись изменилась параллельно - повторяем
                            continue retry;
                        }
                        else
                        {
                            // Copies every element except index i. For example, length 3 with i =
                            // 1 keeps elements 0 and 2.
                            @SuppressWarnings("unchecked")
                            WeakReference<DialUpSessionRealtime>[] newArray = new WeakReference[array.length - 1];

                            System.arraycopy( array, 0, newArray, 0, i );

                            System.arraycopy( array, i + 1, newArray, i, array.length - i - 1 );

                            if( map.replace( address, array, newArray ) )
                                return true;

                            continue retry;
                        }

                    }
                }
                // The session is not among the holders of this address.
                return false;
            }
        }
    }

    /**
     * Добавить IP адрес в коллекцию
     * 
     * @param address
     */
    public boolean add( final Long address, final DialUpSessionRealtime session )
    {
        // Tries to register a session on an address. It returns false if that same session is
        // already registered there.
        while( true )
        {
            // A fresh reference is made on each attempt, so a retry never reuses one that a lost
            // race already published.
            WeakReference<DialUpSessionRealtime> value = new WeakReference<DialUpSessionRealtime>( session );

            Object o = map.putIfAbsent( address, value );

            if( o == null )
            {
                return true;
            }
            else if( o instanceof WeakReference )
            {
                @SuppressWarnings("unchecked")
                WeakReference<DialUpSessionRealtime> oldValue = (WeakReference<DialUpSessionRealtime>)o;

                if( oldValue.get() == session )
                    return false;

                @SuppressWarnings("unchecked")
                WeakReference<DialUpSessionRealtime>[] newArray = new WeakReference[] { oldValue, value };

                // Turns a single holder into a two-element array. If the entry changed meanwhile,
                // the loop retries.
                if( map.replace( address, o, newArray ) )
                    return true;
            }
            else
            {
                @SuppressWarnings("unchecked")
                WeakReference<DialUpSessionRealtime>[] array = (WeakReference<DialUpSessionRealtime>[])o;

                // Duplicate check, so one session appears at most once per address.
                for( int i = 0; i < array.length; i++ )
                {
                    if( array[i].get() == session )
                        return false;
                }

                @SuppressWarnings("unchecked")
                WeakReference<DialUpSessionRealtime>[] newArray = new WeakReference[array.length + 1];

                System.arraycopy( array, 0, newArray, 0, array.length );

                newArray[ newArray.length - 1 ] = value;

                // The new holder is appended at the end. A failed replace retries against the
                // current array.
                if( map.replace( address, array, newArray ) )
                    return true;
            }
        }
    }

    /**
     * Пытается предодставить IP адрес при подключении
     * 
     * @param list
     *            список IP адресов
     * @return свободный IP адрес из списка либо null
     */
    public Long tryOffer( List<Long> list, DialUpSessionRealtime session )
    {
        // A null or empty list yields null.
        if( list == null || list.size() == 0 )
        {
            return null;
        }

        WeakReference<DialUpSessionRealtime> value = new WeakReference<DialUpSessionRealtime>( session );

        // Random-access lists are walked by index, and other lists by iterator. Both visit
        // addresses in list order, and the first free one wins.
        if( list instanceof RandomAccess )
        {
            for( int i = 0, size = list.size(); i < size; i++ )
            {
                Long ip = list.get( i );

                // containsKey is a cheap pre-check. putIfAbsent settles the race when two sessions
                // reach for the same free address.
                if( !map.containsKey( ip ) && map.putIfAbsent( ip, value ) == null )
                    return ip;
            }
        }
        else
        {
            for( Long ip : list )
            {
                if( !map.containsKey( ip ) && map.putIfAbsent( ip, value ) == null )
                    return ip;
            }
        }

        return null;
    }

    /**
     * Пытается предодставить IP адрес при подключении
     * 
     * @param ip
     *            IP адрес
     * @return true если IP адрес доступен
     */
    public boolean tryOffer( Long ip, WeakReference<DialUpSessionRealtime> value )
    {
        // Succeeds only when the address has no holder at all, unlike add, which lets sessions
        // share.
        if( map.putIfAbsent( ip, value ) == null )
            return true;
        return false;
    }

    /**
     * Demo run: after the four adds, addresses 1 and 2 each hold a two-element array. The removals
     * on 2 both return false, since neither session is registered there. Removing s1 from 1
     * collapses the entry to s2 alone, and removing s2 then deletes the entry.
     */
    public static void main( String[] args )
    {
        IpAddressSet set = new IpAddressSet();

        final DialUpSessionRealtime s1;
        set.add( 1L, s1 = new DialUpSessionRealtime( true, false ) );
        final DialUpSessionRealtime s2;
        set.add( 1L, s2 = new DialUpSessionRealtime( true, false ) );

        set.add( 2L, new DialUpSessionRealtime( true, false ) );
        set.add( 2L, new DialUpSessionRealtime( true, false ) );

        set.remove( 2L, new DialUpSessionRealtime( true, false ) );
        set.remove( 2L, s1 );

        set.remove( 1L, s1 );
        set.remove( 1L, s2 );
    }
}
