package ru.seltevo.bgbilling.kernel.network.radius.nas;

/**
 * Проверка соединений NAS его собственными средствами (настройки nas.inspector.*).
 */
public interface NasConnectionInspector
{
}
