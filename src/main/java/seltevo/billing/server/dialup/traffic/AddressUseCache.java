package seltevo.billing.server.dialup.traffic;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Формирует кэш авторизованных ip адресов для быстрого доступа при агрегации трафика
 */
public class AddressUseCache {
 
  // Кэш. Мапа, где ключ это время, значение - мапа, где ключ - ip адрес, значение - массив использовавшихся этим ip адресом сессий, время начала сессии и время ее окончания
  private Map<Long,Map<Long,List<CacheEntry>>> dataMap = new HashMap<Long,Map<Long,List<CacheEntry>>>();
  
  // Мапа для текущего часа (тот час, трафик которого сейчас и будет обсчитываться)
  private Map<Long,List<CacheEntry>> currentHourMap;
  
  public void clearData() {
     dataMap.clear();
  }
  
  // Добавление найденной сессии в кэш
  public void addCacheEntry(long address, long fromTimeStamp, long toTimeStamp, int sessionId, String realm, String port, final int contractId){
    
    // Начало и окончание сессии как календарь плюс учет того, что сессия могла продолжаться несколько часов
    final Calendar hour = new GregorianCalendar();
    hour.setTimeInMillis(fromTimeStamp);
    // Both calendars are cut back to the start of their hour, so the keys match the hour values
    // later passed to setHour.
    TimeUtils.clear_MIN_MIL_SEC(hour);
    final Calendar endTime = new GregorianCalendar();
    endTime.setTimeInMillis(toTimeStamp);
    TimeUtils.clear_MIN_MIL_SEC(endTime);
    
    // Определение, для какого часа будет помещен адрес сессии
    while(!hour.after(endTime)) { 
      Map<Long,List<CacheEntry>> hourMap = dataMap.get(hour.getTimeInMillis());
      // Часа нет в кэше, добавляем
      if (hourMap==null) { 
        // With a load factor of 100, the 1024-bucket table grows only after about 102400
        // addresses, so chains get longer but resizes are rarer.
        hourMap = new HashMap<Long,List<CacheEntry>>(1000,100);
        dataMap.put(hour.getTimeInMillis(),hourMap); 
      }
      
      // Помещаем адрес сессии
      List<CacheEntry> addressUseList = hourMap.get(address);
      if (addressUseList == null) { 
        addressUseList = new ArrayList<CacheEntry>(); 
        hourMap.put(address, addressUseList); 
      }
      
      CacheEntry entry = new CacheEntry();
      entry.fromTime = fromTimeStamp;
      entry.toTime = toTimeStamp;
      entry.sessionId = sessionId;
      entry.realm = realm;
      entry.port = port;
      entry.contractId = contractId;
      
      // Every hour gets its own entry, but each entry carries the whole session span rather than
      // that hour's slice.
      addressUseList.add(entry);
      
      hour.add(Calendar.HOUR_OF_DAY, 1);
    }
  }
  
  // Установка текущего часа, для переданного часа делается текущий
  public void setHour(long hour) {
    // This is null when no session touched that hour, and every lookup then returns null.
    currentHourMap = dataMap.get(hour);
  }
  
  // Возвращает данные сессии по времени и ip адресу
  public CacheEntry getAddessSession(long time, long address){
    CacheEntry result = null;
    if (currentHourMap != null){
      List<CacheEntry> entryList = currentHourMap.get(address);
      if (entryList != null) {
        // The first entry whose span covers the time wins. Both ends are inclusive, so at a shared
        // boundary the session added earlier is returned.
        for(CacheEntry entry : entryList) {
          if(entry.fromTime <= time && time <= entry.toTime) {
            result = entry;
            break;
          }
        }
      }
    }
    
    return result;
  }
  
  // Данные о сессии
  public static class CacheEntry{
    public long fromTime;
    public long toTime;
    public int sessionId;
    public int contractId;
    public String realm;
    public String port;
  }
}
