package seltevo.billing.server.call.action.base;

/**
 * Последние сессии логина; выборку делает модуль через getReportUtils().
 */
public abstract class ActionLoginConnectLog
	extends ActionBase
{
}
