/*
 * Replacement for YukiNoaAPI's IList: replaces a text in every line of a list.
 */
package pers.tany.yukinoaapi.interfacepart.other;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public interface IList {

    /** @return a new list with every occurrence of key replaced by value in each line */
    static List<String> listReplace(List<String> list, String key, String value) {
        List<String> result = new ArrayList<>(list.size());
        for (String line : list) {
            result.add(line.replace(key, value));
        }
        return result;
    }
}
