/*
 * Carries a list of login and password pairs as a local event, together with module, contract,
 * super contract and user ids. The email subject and text start as null and are set afterwards
 * through their setters. @XmlRootElement lets JAXB map the event to XML.
 */
package ru.seltevo.bgbilling.modules.dialup.server.wifi.event;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.model.Pair;

/**
 * Событие для получения логинов WiFi доступов
 */
@XmlRootElement
public class WiFiGetLoginsOnEmailEvent extends LocalEvent {

    /**
     * Stays null until setEmailText is called.
     */
    private String emailText;

    /**
     * Stays null until setEmailSubject is called.
     */
    private String emailSubject;

    /**
     * Package-private, so classes in this package can reach it without the accessors. The list is
     * held by reference, so changes made through the caller's list show up here.
     */
    List<Pair<String, String>> loginPasswords;

    /**
     * The pair list comes first, followed by the ids in the same order as LocalEvent's
     * constructor.
     */
    public WiFiGetLoginsOnEmailEvent(  List<Pair<String, String>> loginPasswords, int moduleId, int contractId, int superContractId, int userId )
    {
        super( moduleId, contractId, superContractId, userId);
        this.loginPasswords = loginPasswords;
    }

    public String getEmailText() {
        return emailText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public List<Pair<String, String>> getLoginPasswords() {
        return loginPasswords;
    }

    public void setLoginPasswords(List<Pair<String, String>> loginPasswords) {
        this.loginPasswords = loginPasswords;
    }
}
