<?xml version="1.0" encoding="UTF-8"?>
<!-- Письмо должнику (DebtMailSender): data/contract@title, @balance, data/task@date -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/data">
		<html>
			<body>
				<p>Уважаемый абонент!</p>
				<p>Баланс договора <b><xsl:value-of select="contract/@title"/></b>: <xsl:value-of select="contract/@balance"/>.</p>
				<p><xsl:value-of select="task/@date"/> временно пониженный лимит договора будет восстановлен, и баланса станет недостаточно. Пожалуйста, пополните счет.</p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
