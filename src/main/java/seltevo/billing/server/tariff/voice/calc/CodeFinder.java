package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.GeographicCodeManager;
import ru.seltevo.common.Utils;

/**
 * Дерево кодов для определения зоны назначения по номеру.
 * Каждая цифра кода - отдельный узел дерева, последний узел кода
 * хранит направление и уровень вложенности кода.
 */
public class CodeFinder {
    private FindItem rootItem;

    public CodeFinder(Connection con, int mid) {
        rootItem = new FindItem();
        load(con, mid);
    }

    // таблица кодов телефонных номеров
    private void load(Connection con, int mid) {
        try {
            GeographicCodeManager manager = new GeographicCodeManager(con, mid);
            GeographicCode root = manager.getTree(false);
            loadSubItems(root, rootItem, 1);
        } catch (BGException e) {
            // On a load error the trace is printed and the error is passed on to the caller.
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every child code is inserted from the tree root, not from its parent's node, so a nested
     * code is stored as a full digit string. The level counts nesting depth, starting at 1 for
     * top-level codes.
     */
    private void loadSubItems(GeographicCode code, FindItem root, int level) {
        List<GeographicCode> subList = code.getChildren();
        if (subList != null) {
            for (GeographicCode childCode : subList) {
                FindItem currentItem = root;
                String prefix = childCode.getCode();
                int size = prefix.length();
                for (int i = 0; i < size; i++) {
                    int digit = Utils.parseInt(prefix.substring(i, i + 1));
                    FindItem item = currentItem.getSubItem(digit);
                    if (item == null) {
                        item = new FindItem();
                        currentItem.addSubItem(digit, item);
                    }
                    currentItem = item;
                    // Only the node for the last digit gets the destination and levels. Nodes for
                    // earlier digits stay as created or keep the values of a shorter code loaded
                    // before.
                    if (i == size - 1) {
                        currentItem.setId(childCode.getDestinationId());
                        currentItem.setLevel(level);
                        currentItem.setStartLevel(childCode.getStartLevel());
                        currentItem.setEndLevel(childCode.getEndLevel());
                    }
                }
                // The same root is passed down, so deeper codes share prefix nodes with their
                // ancestors.
                loadSubItems(childCode, root, level + 1);
            }
        }
    }

    /**
     * Найти зону по номеру в дереве кодов телефонных номеров.
     */
    public void find(ZoneDestFindRequest req) {
        // Each search starts from the first digit of the number.
        req.currentPosition = 0;
        req.whatSet = 1;
        rootItem.find(req);
    }
}
