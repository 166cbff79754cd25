/*
 * Integer kind codes that the event classes here write into their inherited typeId field in their
 * constructors, so code receiving an Event can branch on the number. The constants are plain
 * compile-time ints with no grouping or lookup. The numbering has holes: no constant uses 6, 7,
 * 13, 14 or 39. Adding a kind means picking a value not already taken, since two kinds with equal
 * codes could not be told apart by number.
 */
package seltevo.billing.server.script.bean.event;

public class KernelEventNumbers {
	/**
	 * ContractDeleteEvent, ContractSerializeEvent, ContractWrapEvent and ObjectMoveEvent all use
	 * this code, so for code 0 it is the event class, not the number, that tells them apart.
	 */
	public static final int SYSTEM_EVENT								= 0;
	public static final int PAYMENT_EVENT								= 1;
	public static final int CHARGE_EVENT								= 2;
	public static final int TIMER_EVENT									= 3;
	public static final int CHANGE_TARIFF_EVENT							= 4;
	public static final int CONTRACT_CREATED_EVENT						= 5;

	public static final int VALIDATE_TEXT_PARAM_EVENT					= 8;
	public static final int CONTRACT_PARAM_CHANGED_EVENT				= 9;

	public static final int BEFORE_SERVICE_DELETE_EVENT					= 10;
	public static final int SERVICE_UPDATE_EVENT						= 11;
	public static final int GET_ADDITIONAL_ACTION_WEB					= 12;
	public static final int GET_ADDITIONAL_ACTION_CLIENT				= 15;
	public static final int PROCESS_ADDITIONAL_ACTION_CLIENT			= 16;

	public static final int ADD_CHANGE_TARIFF_TASK						= 17;

	public static final int CONTRACT_STATUS_CHANGING					= 18;
	public static final int CONTRACT_STATUS_CHANGED						= 19;
	public static final int GET_TARIFF_CHANGE_DATES						= 20;

	public static final int BEFORE_CONTRACT_PARAM_CHANGE				= 21;

	public static final int ADD_CONTRACT_OBJECT_EVENT					= 22;
	public static final int UPDATE_CONTRACT_OBJECT_EVENT				= 23;
	public static final int DELETE_CONTRACT_OBJECT_EVENT				= 24;

	public static final int CONTRACT_LIMIT_USER_LOW						= 25;

	/**
	 * Set by GetContractCardsList.
	 */
	public static final int GET_CONTRACT_CARDS_EVENT					= 26;

	/**
	 * Used by OnContractWrapEvent. The ContractWrapEvent in the system package uses SYSTEM_EVENT
	 * instead.
	 */
	public static final int CONTRACT_WRAP_EVENT							= 27;

	public static final int OBJECT_PARAM_BEFORE_UPDATE_EVENT			= 28;
	public static final int OBJECT_PARAM_UPDATE_EVENT					= 29;

	public static final int ACTION_BEFORE_EVENT							= 30;
	public static final int ACTION_AFTER_EVENT							= 31;

	public static final int CONTRACT_TARIFF_UPDATE_EVENT				= 32;
	public static final int CONTRACT_TARIFF_DELETE_EVENT				= 33;

	public static final int GET_CONTRACT_STATUS_CHANGE_DATES_EVENT		= 34;

	public static final int PERSONAL_TARIFF_UPDATE_EVENT				= 35;
	public static final int PERSONAL_TARIFF_DELETE_EVENT				= 36;
	public static final int PERSONAL_TARIFF_TREE_UPDATE_EVENT			= 37;
	public static final int CANCEL_TARIFF_EVENT							= 38;

	public static final int TARIFF_OPTION_ACTIVATE_EVENT				= 40;
	public static final int TARIFF_OPTION_ACTIVATED_EVENT				= 41;
	public static final int TARIFF_OPTION_DEACTIVATE_EVENT				= 42;
	public static final int TARIFF_OPTION_DEACTIVATED_EVENT				= 43;

	public static final int PAYMENT_DELETE_EVENT						= 44;

	public static final int CONTRACT_STATUS_SET_LOGIC					= 45;
}
