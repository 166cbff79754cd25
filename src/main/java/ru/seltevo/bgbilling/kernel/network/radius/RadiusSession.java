package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.contract.bean.Contract;

/**
 * Обработка одного запроса авторизации (или цепочки запросов, связанных атрибутом State).
 */
public class RadiusSession<N, P>
{
	/**
	 * Значение атрибута State, выданное в Access-Challenge, и сессия, которая его выдала.
	 */
	public static class State
	{
		public final byte[] state;
		public final RadiusSession<?, ?> session;
		final long time = System.currentTimeMillis();

		State( byte[] state, RadiusSession<?, ?> session )
		{
			this.state = state;
			this.session = session;
		}
	}

	public String userName;
	public final P sessionParams;
	/** договор логина, задается перед авторизацией */
	public Contract contract;

	// State предыдущего шага обмена
	State previousState;

	public RadiusSession( byte[] state, String userName, RadiusAttribute.RadiusAttributeString userNameAttribute, P sessionParams )
	{
		this.userName = userName;
		this.sessionParams = sessionParams;
	}
}
