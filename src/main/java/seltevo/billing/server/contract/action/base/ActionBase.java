package seltevo.billing.server.contract.action.base;

/**
 * Базовый класс действий модуля договоров; добавляет к базе действий сервера только пакет.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
