/*
 * Serves RADIUS access and accounting requests for one module against the billing database. An
 * access request borrows a master and a slave connection from the pool and runs the preprocess
 * hook. It then restores any State saved by an earlier challenge and passes a new session through
 * authenticationImpl, which checks the login or card, the password, the login period, the contract
 * status and the balance before handing over to the subclass's authorization. A CHALLENGE result
 * stores a fresh State in the shared states map for at most a minute and answers with
 * Access-Challenge; any other result ends in Accept or Reject. Accounting requests go to the NAS
 * according to their status type, and card activation is serialized on cardMutex.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.card.bean.CardManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.radius.RadiusSetup;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Обработчик запросов RADIUS модуля: аутентификация (пароль PAP, CHAP или EAP-MD5, логин,
 * договор, баланс), авторизация - в подклассе, учет - передачей пакета NAS по Acct-Status-Type.
 */
public abstract class AbstractRadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P>
	implements RadiusProcessor<C, N, P>
{
	private static final Logger logger = Logger.getLogger( AbstractRadiusProcessor.class );

	/** логин не найден */
	public static final int ERROR_LOGIN_NOT_FOUND = 1;
	/** неверный пароль */
	public static final int ERROR_PASSWORD = 2;
	/** доступ логина закрыт */
	public static final int ERROR_LOGIN_DISABLED = 4;
	/** логин вне периода действия */
	public static final int ERROR_LOGIN_PERIOD = 5;
	/** договор не найден */
	public static final int ERROR_CONTRACT_NOT_FOUND = 6;
	/** договор заблокирован (статус не "активен") */
	public static final int ERROR_CONTRACT_STATUS = 8;
	/** баланс ниже лимита */
	public static final int ERROR_BALANCE = 9;
	/** карта не действует или не активирована */
	public static final int ERROR_CARD = 10;
	/** EAP: отправлен Access-Challenge */
	public static final int CHALLENGE = -1;

	// время жизни выданного State, мс
	private static final long STATE_TIMEOUT = 60000;

	/**
	 * Source of the 16 random bytes of each State issued with a challenge.
	 */
	private static final SecureRandom random = new SecureRandom();

	protected final RadiusSetup setup;
	protected final String module;
	protected final int mid;
	protected final NasList<C, N> nasList;

	/**
	 * States handed out in Access-Challenge, keyed by the text form of attribute 24 built from
	 * their bytes. An entry leaves the map when a request brings it back or when putState finds it
	 * older than STATE_TIMEOUT, so each State can be used only once.
	 */
	private final Map<String, RadiusSession.State> states = new ConcurrentHashMap<String, RadiusSession.State>();

	/**
	 * Start of the uptime reported by addCommonStatusData.
	 */
	private final long startTime = System.currentTimeMillis();

	/**
	 * Serializes card lookup and activation, so a second request with the same card waits until
	 * the first has finished and then reads the card again.
	 */
	private final Object cardMutex = new Object();

	/**
	 * Загружает список NAS модуля; по команде "reload" настроек перечитывает настройки и список NAS.
	 */
	public AbstractRadiusProcessor( RadiusSetup setup, String module, int mid, NasList<C, N> nasList )
		throws BGException
	{
		this.setup = setup;
		this.module = module;
		this.mid = mid;
		this.nasList = nasList;

		// The NAS list is loaded once here, before any request is taken, and is given this
		// processor.
		nasList.load( setup, this, mid );

		// On "reload" the order matters: settings are reread first so that the NAS list is loaded
		// with them, and afterNasListReload then sees the new list. Other commands are ignored.
		setup.addActionListener( e -> {
			if( "reload".equals( e.getActionCommand() ) )
			{
				reloadConfig();
				nasList.load( setup, this, mid );
				afterNasListReload();
			}
		} );
	}

	/**
	 * Перечитывание настроек процесса.
	 */
	protected void reloadConfig()
	{
	}

	/**
	 * Вызывается после перечитывания списка NAS.
	 */
	protected void afterNasListReload()
	{
	}

	/**
	 * Hook that runs first, before the State lookup and logging; it gets the request and the
	 * Accept response before any check is made. The default does nothing.
	 */
	protected void preprocessAccessRequest( N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave )
	{
	}

	/**
	 * Hook that runs before accounting with the same arguments; the default does nothing.
	 */
	protected void preprocessAccountingRequest( N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave )
	{
	}

	/**
	 * Сессия обработки запроса; state - State предыдущего шага обмена или null.
	 */
	protected abstract RadiusSession<N, P> newRadiusSession( Connection con, RadiusPacket request, RadiusSession.State state );

	/**
	 * Логин, созданный для карты при первом ее использовании, или null.
	 */
	protected abstract Login getLogin( Connection con, int cid, Card card );

	/**
	 * Логин по имени пользователя или null.
	 */
	protected abstract Login getLogin( N nas, RadiusPacket request, RadiusPacket response, Connection con, String userName );

	/**
	 * Авторизация логина, прошедшего аутентификацию: 0 - доступ разрешен, иначе код отказа.
	 */
	protected abstract int authorization( N nas, RadiusSession<N, P> radiusSession, RadiusPacket request, RadiusPacket response, Connection con,
										  Connection conSlave, int logRecordId, ContractManager contrM, Contract contract, Login login, String userName );

	@Override
	public NasList<C, N> getNasList()
	{
		return nasList;
	}

	@Override
	public RadiusPacket processAccessRequest( N nas, RadiusPacket request )
	{
		// Starts as Access-Accept. A challenge changes its code in place, while a reject replaces
		// it with a new packet.
		RadiusPacket response = new RadiusPacket( RadiusPacket.ACCESS_ACCEPT, request.getIdentifier() );
		Connection con = setup.getDBConnectionFromPool();
		// Both connections are closed in the finally block whatever the outcome, including
		// exceptions thrown by the hooks or the subclass.
		Connection conSlave = setup.getDBSlaveConnectionFromPool( con );
		try
		{
			preprocessAccessRequest( nas, request, response, con, conSlave );

			// Taken before the session is built so the session can continue the exchange begun by
			// the previous challenge. It is null when the request has no State, the State is
			// unknown, or it is older than a minute.
			RadiusSession.State state = takeState( request );
			RadiusSession<N, P> session = newRadiusSession( con, request, state );
			// Kept on the session for checkPassword, which passes it on to the EAP session.
			session.previousState = state;

			// The log record is created before authentication so that authorization receives its
			// id. A result is written only for final answers, because the challenge branch returns
			// before setLogResult.
			int logRecordId = RadiusUtils.addAuthenticationToLog( setup, mid, request );

			int result = authenticationImpl( nas, session, request, response, con, conSlave, logRecordId, true );

			// Challenge: 16 random bytes are stored with this session and sent back as attribute
			// 24. When the next request carries the same bytes, takeState finds this session's
			// state again.
			if( result == CHALLENGE )
			{
				byte[] value = new byte[16];
				random.nextBytes( value );
				putState( new RadiusSession.State( value, session ) );
				response.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, 24, value ) );
				response.setCode( RadiusPacket.ACCESS_CHALLENGE );
				return response;
			}

			// An EAP session completes its exchange on the response with the success flag, before
			// the outcome splits into accept and reject.
			if( session instanceof EAPSession )
			{
				((EAPSession<N, P>)session).complete( response, result == 0 );
			}

			RadiusUtils.setLogResult( setup, mid, logRecordId, result );

			// On success, the NAS connection matching the request, if there is one, gets the
			// session attributes of the request and of the reply.
			if( result == 0 )
			{
				C connection = nas.getConnection( request );
				if( connection != null )
				{
					connection.setSessionAttributes( request, response );
				}
				return response;
			}

			logger.info( "Access-Reject: user " + session.userName + ", code " + result );
			// A reject is a fresh packet, so attributes added to response during authorization are
			// dropped; only the first attribute 79 of response is carried over.
			RadiusPacket reject = new RadiusPacket( RadiusPacket.ACCESS_REJECT, request.getIdentifier() );
			List<RadiusAttribute> eap = response.getAttributes( -1, 79 );
			if( eap != null )
			{
				reject.addAttribute( eap.get( 0 ) );
			}
			return reject;
		}
		finally
		{
			ServerUtils.closeConnection( con, conSlave );
		}
	}

	/**
	 * Аутентификация: логин (или карта), пароль, доступ и период логина, договор, его статус и баланс;
	 * затем {@link #authorization}. 0 - доступ разрешен, иначе код отказа.
	 */
	protected int authenticationImpl( N nas, RadiusSession<N, P> radiusSession, RadiusPacket request, RadiusPacket response, Connection con,
									  Connection conSlave, int logRecordId, boolean realtimeTariff )
	{
		String userName = radiusSession.userName;

		// A login found by user name takes precedence. The card is looked up by the same user name
		// only when there is no login, and its PIN code then serves as the password.
		Login login = getLogin( nas, request, response, con, userName );
		Card card = null;
		String password;
		if( login != null )
		{
			password = login.getPswd();
		}
		else
		{
			card = new CardManager( setup, mid ).findCard( userName );
			if( card == null )
			{
				return ERROR_LOGIN_NOT_FOUND;
			}
			password = card.getCardPinCode();
		}

		// The password check comes before any card activation, so a wrong PIN never activates a
		// card. CHALLENGE is also passed up from here.
		int result = checkPassword( nas, radiusSession, request, response, password );
		if( result != 0 )
		{
			return result;
		}

		if( card != null )
		{
			// The card is read again under cardMutex because another request may have activated it
			// since the first lookup. A card that can no longer be found also yields ERROR_CARD.
			synchronized( cardMutex )
			{
				card = new CardManager( setup, mid ).findCard( userName );
				login = card != null ? getCardLogin( con, card ) : null;
			}
			if( login == null )
			{
				return ERROR_CARD;
			}
		}

		// From here on, logins and cards go through the same checks.
		if( !login.getStatus() )
		{
			return ERROR_LOGIN_DISABLED;
		}

		// Today is cut to midnight. With date1 at today's midnight the login passes, and with
		// date1 tomorrow it fails. With date2 at today's midnight it still passes, and with date2
		// yesterday it fails.
		Calendar today = new GregorianCalendar();
		TimeUtils.clear_HOUR_MIN_MIL_SEC( today );
		if( (login.getDate1() != null && login.getDate1().after( today.getTime() )) || (login.getDate2() != null && login.getDate2().before( today.getTime() )) )
		{
			return ERROR_LOGIN_PERIOD;
		}

		ContractManager contrM = new ContractManager( con );
		Contract contract = contrM.getContractById( login.getCid() );
		if( contract == null )
		{
			return ERROR_CONTRACT_NOT_FOUND;
		}
		// The contract is stored in the session before the status and balance checks, so it is
		// there even when one of those checks rejects.
		radiusSession.contract = contract;

		if( !contract.statusMayByOpenInModule() )
		{
			return ERROR_CONTRACT_STATUS;
		}

		BigDecimal limit = contract.getBalanceLimit();
		// No limit means no balance check. Otherwise the current balance must not be below the
		// limit: a balance of -50 with a limit of -50 passes, while -51 fails with ERROR_BALANCE.
		if( limit != null && new BalanceUtils( con ).getBalance( new Date(), contract.getID() ).compareTo( limit ) < 0 )
		{
			return ERROR_BALANCE;
		}

		// Only a login that passed every check above reaches the subclass, and its return value
		// becomes the final result.
		return authorization( nas, radiusSession, request, response, con, conSlave, logRecordId, contrM, contract, login, userName );
	}

	/**
	 * Пароль: EAP-MD5, User-Password (PAP) или CHAP-Password.
	 */
	private int checkPassword( N nas, RadiusSession<N, P> radiusSession, RadiusPacket request, RadiusPacket response, String password )
	{
		if( radiusSession instanceof EAPSession )
		{
			// EAP outcomes map to 0, CHALLENGE or ERROR_PASSWORD, and previousState is handed over
			// so that the exchange can continue.
			switch( ((EAPSession<N, P>)radiusSession).authenticate( request, response, password, radiusSession.previousState ) )
			{
				case EAPSession.SUCCESS:
					return 0;
				case EAPSession.CHALLENGE:
					return CHALLENGE;
				default:
					return ERROR_PASSWORD;
			}
		}
		// User-Password is decoded with the NAS secret. When it is absent, the CHAP check is used
		// instead. The comparison is exact and case-sensitive.
		String pap = request.getUserPassword( nas.getSecret() );
		if( pap != null )
		{
			return pap.equals( password ) ? 0 : ERROR_PASSWORD;
		}
		return request.checkChapPassword( password ) ? 0 : ERROR_PASSWORD;
	}

	/**
	 * Логин карты. Карта, еще не активированная, зачисляется на свой договор (или на договор,
	 * созданный по ее шаблону) и активируется; логин создается при первом использовании.
	 */
	private Login getCardLogin( Connection con, Card card )
	{
		Date now = new Date();
		// A card outside its validity period gets no login and is not activated.
		if( !card.checkPeriod( now ) )
		{
			return null;
		}
		synchronized( cardMutex )
		{
			// A card still in CARD_ACTIVE is being used for the first time. It is bound to its
			// contract, or to a contract created from its pattern when its contract id is 0 or
			// less, and is then switched to CARD_ACTIVATE_CONTRACT.
			if( card.getStatus() == Card.CARD_ACTIVE )
			{
				CardManager cardManager = new CardManager( setup, mid );
				int cid = card.getContractID();
				Calendar time = new GregorianCalendar();
				if( cid <= 0 )
				{
					try
					{
						// The new contract is named by the card for this moment and gets the PIN
						// code as its password. Any failure is logged, and the card stays unused.
						Contract contract = new ContractManager( con ).createFromPattern( card.getPatternId(), card.getContractName( time ), time, card.getCardPinCode() );
						cid = contract.getID();
						card.setContractID( cid );
					}
					catch( Exception e )
					{
						logger.error( e.getMessage(), e );
						return null;
					}
				}
				cardManager.addCardToContract( time, card, cid );
				// If activation fails, no login is returned.
				if( !cardManager.activated( card, Card.CARD_ACTIVATE_CONTRACT ) )
				{
					return null;
				}
			}
			// A card in any other state, or one without a positive contract id after activation,
			// gets no login.
			if( card.getStatus() != Card.CARD_ACTIVATE_CONTRACT || card.getContractID() <= 0 )
			{
				return null;
			}
			// The login comes from the subclass, which may create it on first use.
			return getLogin( con, card.getContractID(), card );
		}
	}

	@Override
	public RadiusPacket processAccountingRequest( N nas, RadiusPacket request )
	{
		RadiusPacket response = new RadiusPacket( RadiusPacket.ACCOUNTING_RESPONSE, request.getIdentifier() );
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = setup.getDBSlaveConnectionFromPool( con );
		try
		{
			preprocessAccountingRequest( nas, request, response, con, conSlave );
			// The same Accounting-Response is returned for every status type, including ignored
			// ones. setSessionAttributes gets no reply packet here.
			accounting( nas, request, response, con, conSlave );

			C connection = nas.getConnection( request );
			if( connection != null )
			{
				connection.setSessionAttributes( request, null );
			}
			return response;
		}
		finally
		{
			ServerUtils.closeConnection( con, conSlave );
		}
	}

	/**
	 * Учет по Acct-Status-Type: 1 - начало, 3 - обновление, 2 - окончание сессии.
	 */
	protected void accounting( N nas, RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave )
	{
		// Attribute 40 defaults to 0 when it is missing or is not an integer attribute, and 0
		// falls into the ignored branch.
		int statusType = request.getIntAttribute( -1, 40, 0 );
		switch( statusType )
		{
			case 1:
				nas.startConnection( request, response, con, conSlave );
				break;
			case 2:
				nas.stopConnection( request, response, con, conSlave );
				break;
			case 3:
				nas.updateConnection( request, response, con, conSlave );
				break;
			default:
				logger.info( "Accounting with Acct-Status-Type=" + statusType + " from " + nas + " ignored" );
		}
	}

	/**
	 * Есть ли у договора сейчас все услуги sids.
	 */
	protected boolean checkService( Connection con, int cid, Set<Integer> sids )
	{
		// Null sids (no required services) always passes, and so does an empty set. The contract's
		// services are taken for the current date.
		if( sids == null || new ContractServiceManager( con ).getContractServiceSet( cid, new Date() ).containsAll( sids ) )
		{
			return true;
		}
		logger.info( "Contract " + cid + " has no services " + sids );
		return false;
	}

	/**
	 * Соединения всех NAS.
	 */
	public Iterable<C> connections()
	{
		return getConnectionList();
	}

	public List<C> getConnectionList()
	{
		// A new list is built on each call, so the caller may change or keep it without affecting
		// the NAS list.
		List<C> result = new ArrayList<C>();
		for( N nas : nasList.nases() )
		{
			result.addAll( nas.connections() );
		}
		return result;
	}

	/**
	 * Перебор соединений всех NAS, пока it не вернет false.
	 */
	public void processConnections( RadiusProcessor.ConnectionIterator<C, N> it )
	{
		for( N nas : nasList.nases() )
		{
			for( C con : nas.connections() )
			{
				// Returning false stops the whole walk, not only the current NAS.
				if( !it.processConnection( nas, con ) )
				{
					return;
				}
			}
		}
	}

	/**
	 * Общие данные состояния: время работы, число NAS, память.
	 */
	protected void addCommonStatusData( StringBuilder report )
	{
		Runtime runtime = Runtime.getRuntime();
		// Whole seconds since this processor was built.
		long uptime = (System.currentTimeMillis() - startTime) / 1000;
		report.append( "Uptime: " ).append( ServerUtils.formatSessionTime( (int)uptime ) );
		report.append( "; NAS count: " ).append( nasList.nases().size() );
		report.append( "; memory used/total/max, MB: " );
		// Shifting right by 20 divides bytes by 1048576 and drops the remainder; for example,
		// 3221225472 bytes gives 3072 MB.
		report.append( (runtime.totalMemory() - runtime.freeMemory()) >> 20 ).append( '/' );
		report.append( runtime.totalMemory() >> 20 ).append( '/' );
		report.append( runtime.maxMemory() >> 20 ).append( '\n' );
	}

	private RadiusSession.State takeState( RadiusPacket request )
	{
		RadiusAttribute attribute = request.getAttribute( -1, 24 );
		// The entry is removed even if it turns out to be expired, so each State is accepted at
		// most once. The key is the attribute's text form, the same one putState builds from the
		// stored bytes.
		RadiusSession.State state = attribute != null ? states.remove( attribute.toString() ) : null;
		// A State older than STATE_TIMEOUT (60000 ms) gives null, as if none had come.
		return state != null && System.currentTimeMillis() - state.time <= STATE_TIMEOUT ? state : null;
	}

	private void putState( RadiusSession.State state )
	{
		long now = System.currentTimeMillis();
		// Expired entries are dropped on each insert, which keeps the map limited to unused States
		// younger than a minute.
		for( Iterator<RadiusSession.State> it = states.values().iterator(); it.hasNext(); )
		{
			if( now - it.next().time > STATE_TIMEOUT )
			{
				it.remove();
			}
		}
		states.put( new RadiusAttribute.RadiusAttributeString( -1, 24, state.state ).toString(), state );
	}
}
