/*
 * Holds the dealer error texts with their string codes, bit masks for dealer types and payment
 * states, and a template function that builds a payment comment. DealerManager passes the ERR_*
 * and ERR_*_CODE pairs together to DealerFindException, and MAXERROR sets its failed-login limit.
 */
package seltevo.billing.server.card.bean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public class DealerUtils {

	/**
	 * Each message is paired with the _CODE constant that follows it; the codes are strings
	 * numbered from 1 to 15.
	 */
	public static final String ERR_LOGIN = "Логин не найден!";
	public static final String ERR_LOGIN_CODE = "1";
	public static final String ERR_PASS = "Неверный пароль!";
	public static final String ERR_PASS_CODE = "2";
	public static final String ERR_PARAM = "Отсутствуют и/или не правильные параметры";
	public static final String ERR_PARAM_CODE = "3";
	public static final String ERR_OUTOFPERIOD = "Вы вне периода активности!";
	public static final String ERR_OUTOFPERIOD_CODE = "4";
	public static final String ERR_IP = "Доступ с Вашего IP адреса запрещен.";
	public static final String ERR_IP_CODE = "5";
	public static final String ERR_PASSLIM = "Превышен лимит неудачных попыток подключения. Логин заблокирован.";
	public static final String ERR_PASSLIM_CODE = "6";
	public static final String ERR_WRONGACTION = "Указанный action не найден";
	public static final String ERR_WRONGACTION_CODE = "7";
	public static final String ERR_CONTRACTNOTFOUND = "Договор не найден";
	public static final String ERR_CONTRACTNOTFOUND_CODE = "8";
	public static final String ERR_TOOMUCHRESULT = "Уточните условия поиска";
	public static final String ERR_TOOMUCHRESULT_CODE = "9";
	/**
	 * Failed-login limit: DealerManager refuses a login once the stored count exceeds this value,
	 * so after a sixth recorded failure the next attempt is blocked.
	 */
	public static final int MAXERROR = 5;
	public static final String ERR_TRANSNUMBER = "Такой номер платежа уже есть!";
	public static final String ERR_TRANSNUMBER_CODE = "10";
	public static final String ERR_PAYMENTNOTFOUND = "Платеж не найден!";
	public static final String ERR_PAYMENTNOTFOUND_CODE = "11";
	public static final String ERR_ALREADYCANSELED = "Платеж уже отменен!";
	public static final String ERR_ALREADYCANSELED_CODE = "12";
	public static final String ERR_TIMEDOUT = "Время для отмены платежа вышло!";
	public static final String ERR_TIMEDOUT_CODE = "13";
	public static final String ERR_MID = "Неправильно указан код модуля (mid)!";
	public static final String ERR_MID_CODE = "14";
	public static final String ERR_BALANCE = "Недостаточно средств на счете дилера!";
	public static final String ERR_BALANCE_CODE = "15";

	public static final int PAY_ALL = 0x03;
	public static final int PAY_CANSELED = 0x00;
	public static final int PAY_PAYED = 0x01;
	
	/*диллер может продавать карты*/
	public static final int DEALER_TYPEMASK_CARDSALE = 0x01;
	/*диллер может добавлять платежи на ЛС*/
	public static final int DEALER_TYPEMASK_PAYMENTS = 0x02;
	
	/**
	 * Each pattern matches a literal ${name} placeholder; the dollar sign and braces are escaped
	 * because they are regex metacharacters.
	 */
	private static final Pattern pcontr  = Pattern.compile("\\$\\{contract\\}");  //договор
	private static final Pattern pdeal   = Pattern.compile("\\$\\{dealer\\}");	  //дилер	
	private static final Pattern psumm   = Pattern.compile("\\$\\{summ\\}");	  //сумма
	private static final Pattern pcomm   = Pattern.compile("\\$\\{comment\\}");	  //комментарий
	private static final Pattern ptrans   = Pattern.compile("\\$\\{trans\\}");	  //номер транзакции
	
	/**
	 * Placeholders are replaced in a fixed order: contract, dealer, sum, comment, then transaction
	 * number. A value inserted early that contains a later placeholder such as ${trans} is
	 * therefore replaced as well. For example, pattern "Pay ${contract} (${summ})" with contract
	 * "A-1" yields "Pay A-1 (" followed by the formatted sum and ")".
	 */
	public static String getPaymentComment(String pattern, String contract, String dealer , float summ, String trans, String comment)
	{
		String purpose = pcontr.matcher(pattern).replaceAll(quote(contract));
		purpose = pdeal.matcher(purpose).replaceAll(quote(dealer));
		purpose = psumm.matcher(purpose).replaceAll(quote(Utils.formatCost(summ)));
		purpose = pcomm.matcher(purpose).replaceAll(quote(comment));
		purpose = ptrans.matcher(purpose).replaceAll(quote(trans));
		return purpose;
	}

	private static String quote(String s)
	{
		// Matcher.quoteReplacement escapes backslashes and dollar signs, so values are inserted
		// literally instead of being read as group references; null is passed through without
		// quoting.
		return s == null ? null : Matcher.quoteReplacement(s);
	}
}
