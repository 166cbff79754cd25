/*
 * Keeps an ordered list of phone items for a contract parameter, plus a separate phones string
 * that no method keeps in step with the list. The deprecated parallel-list accessors map phone,
 * format and comment by position onto the items, growing the list when needed. The item methods
 * work on the list directly. getData renders every item as numbered text lines, and iteration
 * exposes the list's own iterator.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.model.PhoneParamItem;

/**
 * Класс содержит упорядоченный список телефонов
 */
public class ContractPhoneParamValue implements Serializable, Iterable<PhoneParamItem> {

    private String phones;
    /**
     * Items in display order; the index-based methods use positions counted from 0, while getData
     * and toString number from 1.
     */
    private List<PhoneParamItem> list;

    public ContractPhoneParamValue() {
        list = new ArrayList<PhoneParamItem>();
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    @Deprecated
    public List<String> getPhoneList() {
        List<String> phoneList = new ArrayList<String>();
        for (PhoneParamItem item : list) {
            phoneList.add(item.getPhone());
        }
        return phoneList;
    }

    @Deprecated
    public void setPhoneList(List<String> phoneList) {
        // A null list clears the phone of every item but keeps the items.
        if (phoneList == null) {
            for (PhoneParamItem item : list) {
                item.setPhone(null);
            }
            return;
        }
        // Aligns by index. With three items, ["a","b","c","d"] sets phones 0 to 2 and appends a
        // fourth item holding only a phone, while ["a"] sets item 0 and nulls the phones of items
        // 1 and 2. Items are never removed, and the format and comment setters follow the same
        // rule.
        int index;
        for (index = 0; index < phoneList.size(); ++index) {
            if (index < list.size()) {
                list.get(index).setPhone(phoneList.get(index));
            } else {
                PhoneParamItem item = new PhoneParamItem();
                item.setPhone(phoneList.get(index));
                list.add(item);
            }
        }
        for (; index < list.size(); ++index) {
            list.get(index).setPhone(null);
        }
    }

    @Deprecated
    public List<String> getFormatList() {
        List<String> formatList = new ArrayList<String>();
        for (PhoneParamItem item : list) {
            formatList.add(item.getFormat());
        }
        return formatList;
    }

    @Deprecated
    public void setFormatList(List<String> formatList) {
        if (formatList == null) {
            for (PhoneParamItem item : list) {
                item.setFormat(null);
            }
            return;
        }
        int index;
        for (index = 0; index < formatList.size(); ++index) {
            if (index < list.size()) {
                list.get(index).setFormat(formatList.get(index));
            } else {
                PhoneParamItem item = new PhoneParamItem();
                item.setFormat(formatList.get(index));
                list.add(item);
            }
        }
        for (; index < list.size(); ++index) {
            list.get(index).setFormat(null);
        }
    }

    @Deprecated
    public List<String> getCommentList() {
        List<String> commentList = new ArrayList<String>();
        for (PhoneParamItem item : list) {
            commentList.add(item.getComment());
        }
        return commentList;
    }

    @Deprecated
    public void setCommentList(List<String> commentList) {
        if (commentList == null) {
            for (PhoneParamItem item : list) {
                item.setComment(null);
            }
            return;
        }
        int index;
        for (index = 0; index < commentList.size(); ++index) {
            if (index < list.size()) {
                list.get(index).setComment(commentList.get(index));
            } else {
                PhoneParamItem item = new PhoneParamItem();
                item.setComment(commentList.get(index));
                list.add(item);
            }
        }
        for (; index < list.size(); ++index) {
            list.get(index).setComment(null);
        }
    }

    public PhoneParamItem getPhoneItem(int index) {
        // ArrayList.get throws IndexOutOfBoundsException for a bad index, whereas getPhone returns
        // null.
        return list.get(index);
    }

    @Deprecated
    public String getPhone(int index) {
        String result = null;
        // Out-of-range indexes and empty strings both yield null, so callers see a single no-value
        // case; getFormat and getComment do the same.
        if (index > -1 && index < list.size()) {
            result = list.get(index).getPhone();
            if (result != null && result.isEmpty()) {
                result = null;
            }
        }
        return result;
    }

    @Deprecated
    public String getFormat(int index) {
        String result = null;
        if (index > -1 && index < list.size()) {
            result = list.get(index).getFormat();
            if (result != null && result.isEmpty()) {
                result = null;
            }
        }
        return result;
    }

    @Deprecated
    public String getComment(int index) {
        String result = null;
        if (index > -1 && index < list.size()) {
            result = list.get(index).getComment();
            if (result != null && result.isEmpty()) {
                result = null;
            }
        }
        return result;
    }

    @Deprecated
    public boolean checkPhone(int index) {
        // An index outside the list throws from getPhoneItem before the null check, which only
        // covers a null item stored in the list.
        PhoneParamItem item = getPhoneItem(index);
        if (item != null) {
            if (item.checkPhone()) {
                return true;
            }
        }
        return false;
    }

    public String getData() {
        // For example, one item with phone 123, no format and comment home gives the line
        // "phone.1=123  home", with the empty format between two spaces; numbering starts at 1.
        int index = 1;
        StringBuilder data = new StringBuilder();
        for (PhoneParamItem item : this) {
            data.append("phone.");
            data.append(index++);
            data.append("=");
            data.append(maskNull(item.getPhone()));
            data.append(" ");
            data.append(maskNull(item.getFormat()));
            data.append(" ");
            data.append(maskNull(item.getComment()));
            data.append("\n");
        }
        return data.toString();
    }

    private String maskNull(String value) {
        String result = "";
        if (value != null) {
            result = value;
            // Newlines become spaces, so each item stays on one line of the getData output.
            result = result.replace('\n', ' ');
        }
        return result;
    }

    @Override
    public Iterator<PhoneParamItem> iterator() {
        // Returns the list's own iterator, so its remove changes this object's list.
        return list.iterator();
    }

    public void addPhoneItem(PhoneParamItem item) {
        list.add(item);
    }

    public void addPhoneItem(int index, PhoneParamItem item) {
        list.add(index, item);
    }

    public PhoneParamItem removePhoneItem(int index) {
        return list.remove(index);
    }

    public void clearParamItems() {
        list.clear();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[ phones = ");
        buf.append(phones);
        buf.append("; ( ");
        int index = 1;
        for (PhoneParamItem item : list) {
            buf.append(index++);
            buf.append(" -> ");
            buf.append(item);
            buf.append("; ");
        }
        buf.append(") ]");
        return buf.toString();
    }
}
