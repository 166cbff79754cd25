<?xml version="1.0" encoding="UTF-8"?>
<!-- Личный кабинет абонента (Executer, webexecuter): вход, меню модулей договора и страницы действий web. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/data">
		<html>
			<head><title>Личный кабинет</title></head>
			<body>
				<xsl:choose>
					<xsl:when test="menu">
						<p>Договор <b><xsl:value-of select="@contract"/></b> | <a href="webexecuter?logout=1">Выход</a></p>
						<ul>
							<xsl:for-each select="menu/item">
								<li><a href="webexecuter?module={@module}&amp;mid={@mid}&amp;action={@action}"><xsl:value-of select="@title"/></a></li>
							</xsl:for-each>
						</ul>
						<xsl:call-template name="error"/>
						<xsl:choose>
							<xsl:when test="@action='ShowSessions'"><xsl:call-template name="sessions"/></xsl:when>
							<xsl:when test="@action='ShowLoginsBalance'"><xsl:call-template name="amounts"/></xsl:when>
							<xsl:when test="@action='ChangeLoginPassword'"><xsl:call-template name="password"/></xsl:when>
							<xsl:when test="@action='ShowPeriods'"><xsl:call-template name="periods"/></xsl:when>
							<xsl:when test="@action='DynDnsChange'"><xsl:call-template name="dns"/></xsl:when>
							<xsl:when test="@action='DispatchAmount' or @action='DispatchSession'"><xsl:call-template name="dispatches"/></xsl:when>
						</xsl:choose>
					</xsl:when>
					<xsl:otherwise>
						<h3>Вход в личный кабинет</h3>
						<xsl:call-template name="error"/>
						<form method="post" action="webexecuter">
							<p>Вход по <select name="mid">
								<option value="0">номеру договора</option>
								<xsl:for-each select="modules/item">
									<option value="{@id}">логину <xsl:value-of select="@title"/></option>
								</xsl:for-each>
							</select></p>
							<p>Логин <input type="text" name="login"/></p>
							<p>Пароль <input type="password" name="pswd"/></p>
							<p><input type="submit" value="Войти"/></p>
						</form>
					</xsl:otherwise>
				</xsl:choose>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="error">
		<xsl:if test="@status='error'">
			<p style="color: red">Ошибка: <xsl:value-of select="text()"/></p>
		</xsl:if>
	</xsl:template>

	<!-- Скрытые поля модуля и действия для форм страницы. -->
	<xsl:template name="hidden">
		<input type="hidden" name="module" value="{/data/@module}"/>
		<input type="hidden" name="mid" value="{/data/@mid}"/>
		<input type="hidden" name="action" value="{/data/@action}"/>
	</xsl:template>

	<!-- Месяц и год отчета; period - "дд.мм.гггг - дд.мм.гггг". -->
	<xsl:template name="month">
		<xsl:param name="period"/>
		Месяц <input type="text" name="month" size="2" value="{substring($period, 4, 2)}"/>
		год <input type="text" name="year" size="4" value="{substring($period, 7, 4)}"/>
	</xsl:template>

	<xsl:template name="sessions">
		<h3>Сессии за <xsl:value-of select="sessions/@period"/></h3>
		<xsl:if test="createDetail/@created='1'">
			<p>Заявка на детализацию принята, она придет на указанный E-Mail.</p>
		</xsl:if>
		<form method="post" action="webexecuter">
			<xsl:call-template name="hidden"/>
			<p>
				<xsl:call-template name="month"><xsl:with-param name="period" select="sessions/@period"/></xsl:call-template>
				логин <select name="lid">
					<option value="0">все</option>
					<xsl:for-each select="logins/item"><option value="{@id}"><xsl:value-of select="@title"/></option></xsl:for-each>
				</select>
				<input type="submit" value="Показать"/>
			</p>
			<table border="1" cellspacing="0" cellpadding="3">
				<tr><th></th><th>Логин</th><th>Начало</th><th>Окончание</th><th>Время</th><th>Стоимость</th><th>Номера</th><th>Трафик (<xsl:value-of select="sessions/@traffics_title"/>)</th><th>IP</th></tr>
				<xsl:for-each select="sessions/row">
					<tr><td><input type="radio" name="session_id" value="{@id}"/></td><td><xsl:value-of select="@login"/></td><td><xsl:value-of select="@session_start"/></td><td><xsl:value-of select="@session_stop"/></td><td><xsl:value-of select="@session_time"/></td><td><xsl:value-of select="@session_cost"/></td><td><xsl:value-of select="@from_to"/></td><td><xsl:value-of select="@traffics"/></td><td><xsl:value-of select="@ipaddr"/></td></tr>
				</xsl:for-each>
			</table>
			<xsl:for-each select="sums">
				<p>Сессий: <xsl:value-of select="@count_amount"/>, время: <xsl:value-of select="@time_amount"/>, стоимость: <xsl:value-of select="@money_amount"/>, трафик: <xsl:value-of select="@traffics"/></p>
			</xsl:for-each>
			<p>Детализация отмеченной сессии на E-Mail <input type="text" name="mail"/> <button type="submit" name="createDetail" value="1">Заказать</button></p>
		</form>
		<p><a href="webexecuter?module={@module}&amp;mid={@mid}&amp;action=DispatchSession">Рассылка сессий на E-Mail</a></p>
	</xsl:template>

	<xsl:template name="amounts">
		<h3>Наработка логинов за <xsl:value-of select="amounts/@period"/></h3>
		<form method="post" action="webexecuter">
			<xsl:call-template name="hidden"/>
			<p><xsl:call-template name="month"><xsl:with-param name="period" select="amounts/@period"/></xsl:call-template> <input type="submit" value="Показать"/></p>
		</form>
		<table border="1" cellspacing="0" cellpadding="3">
			<tr><th>Логин</th><th>Сессий</th><th>Время</th><th>Стоимость</th><th>Трафик (<xsl:value-of select="amounts/@traffics_title"/>)</th></tr>
			<xsl:for-each select="amounts/row">
				<tr><td><xsl:value-of select="@f0"/></td><td><xsl:value-of select="@f1"/></td><td><xsl:value-of select="@f2"/></td><td><xsl:value-of select="@f3"/></td><td><xsl:value-of select="@f4"/></td></tr>
			</xsl:for-each>
			<xsl:for-each select="amounts">
				<tr><th>Итого</th><th><xsl:value-of select="@count_amount"/></th><th><xsl:value-of select="@time_amount"/></th><th><xsl:value-of select="@money_amount"/></th><th><xsl:value-of select="@traffics"/></th></tr>
			</xsl:for-each>
		</table>
		<p><a href="webexecuter?module={@module}&amp;mid={@mid}&amp;action=DispatchAmount">Рассылка наработки на E-Mail</a></p>
	</xsl:template>

	<xsl:template name="password">
		<h3>Смена пароля логина</h3>
		<xsl:if test="changed">
			<p>Пароль логина <xsl:value-of select="changed/@login"/> изменен.</p>
		</xsl:if>
		<form method="post" action="webexecuter">
			<xsl:call-template name="hidden"/>
			<p>Логин <select name="lid">
				<xsl:for-each select="logins/item"><option value="{@id}"><xsl:value-of select="@title"/></option></xsl:for-each>
			</select></p>
			<p>Новый пароль <input type="password" name="pswd"/></p>
			<p><input type="submit" value="Сменить"/></p>
		</form>
	</xsl:template>

	<xsl:template name="periods">
		<h3>Учетные периоды</h3>
		<table border="1" cellspacing="0" cellpadding="3">
			<tr><th>Начало</th><th>Окончание</th></tr>
			<xsl:for-each select="periods/row">
				<tr><td><xsl:value-of select="@start"/></td><td><xsl:value-of select="@end"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template name="dns">
		<h3>Динамический DNS</h3>
		<form method="post" action="webexecuter">
			<xsl:call-template name="hidden"/>
			<input type="hidden" name="save" value="1"/>
			<table border="1" cellspacing="0" cellpadding="3">
				<tr><th>Логин</th><th>Имя хоста в DNS</th></tr>
				<xsl:for-each select="logins/item">
					<tr><td><xsl:value-of select="@title"/></td><td>
						<select name="dns_{@id}">
							<option value="0">нет</option>
							<option value="1"><xsl:if test="@dns='1'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>по номеру логина</option>
							<option value="2"><xsl:if test="@dns='2'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>по имени логина</option>
						</select>
					</td></tr>
				</xsl:for-each>
			</table>
			<p><input type="submit" value="Сохранить"/></p>
		</form>
		<h4>Журнал изменений</h4>
		<table border="1" cellspacing="0" cellpadding="3">
			<tr><th>Дата</th><th>Логин</th><th>Значение</th></tr>
			<xsl:for-each select="dnslogs/item">
				<tr><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@login"/></td><td><xsl:value-of select="@value"/></td></tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template name="dispatches">
		<h3>
			<xsl:choose>
				<xsl:when test="@action='DispatchSession'">Рассылка сессий логина на E-Mail</xsl:when>
				<xsl:otherwise>Рассылка наработки логинов на E-Mail</xsl:otherwise>
			</xsl:choose>
		</h3>
		<table border="1" cellspacing="0" cellpadding="3">
			<tr><th>E-Mail</th><th>Дни недели</th><xsl:if test="logins"><th>Логин</th></xsl:if><th></th></tr>
			<xsl:for-each select="dispatches/item">
				<tr><td><xsl:value-of select="@email"/></td><td><xsl:value-of select="@dw"/><xsl:if test="@dw=''">каждый день</xsl:if></td><xsl:if test="/data/logins"><td><xsl:value-of select="@login"/></td></xsl:if>
					<td><a href="webexecuter?module={/data/@module}&amp;mid={/data/@mid}&amp;action={/data/@action}&amp;delete={@id}">Удалить</a></td></tr>
			</xsl:for-each>
		</table>
		<form method="post" action="webexecuter">
			<xsl:call-template name="hidden"/>
			<p>E-Mail <input type="text" name="email"/></p>
			<xsl:if test="logins">
				<p>Логин <select name="lid">
					<xsl:for-each select="logins/item"><option value="{@id}"><xsl:value-of select="@title"/></option></xsl:for-each>
				</select></p>
			</xsl:if>
			<p>Дни недели (без отметок - каждый день):
				<input type="checkbox" name="dw" value="1"/>пн
				<input type="checkbox" name="dw" value="2"/>вт
				<input type="checkbox" name="dw" value="3"/>ср
				<input type="checkbox" name="dw" value="4"/>чт
				<input type="checkbox" name="dw" value="5"/>пт
				<input type="checkbox" name="dw" value="6"/>сб
				<input type="checkbox" name="dw" value="7"/>вс
			</p>
			<p><input type="submit" value="Подписаться"/></p>
		</form>
	</xsl:template>
</xsl:stylesheet>
