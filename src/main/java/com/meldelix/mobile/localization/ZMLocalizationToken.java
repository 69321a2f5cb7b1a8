/*
 * Base for localization tokens: it keeps a set of attribute strings that subclasses fill and read.
 * It declares string() for the rendered text and toStandardObjects() for a map form. Duplicate
 * attributes collapse because they are stored in a set.
 */
package com.meldelix.mobile.localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ZMLocalizationToken {
    protected Set<String> _attributes;

    protected ZMLocalizationToken() {
        _attributes = new HashSet<String>();
    }

    public void addAttributes(ArrayList<String> tokens) {
        addAttributes(tokens.iterator());
    }

    public void addAttributes(Set<String> tokens) {
        addAttributes(tokens.iterator());
    }

    private void addAttributes(Iterator<String> iterator) {
        if (iterator != null) {
            while (iterator.hasNext()) {
                _attributes.add(iterator.next());
            }
        }
    }

    /**
     * Null tokens are skipped, and adding one that is already present has no effect.
     */
    public void addAttribute(String token) {
        if (token != null) {
            _attributes.add(token);
        }
    }

    /**
     * Returns the positions of lists whose entries are all among this token's attributes. For
     * example, attributes {definite, plural} with [[definite], [plural, fem], []] give [0, 2]; a
     * token with no attributes gives an empty list.
     */
    public ArrayList<Integer> filterIndexes(ArrayList<ArrayList<String>> arrayOfAttributes) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();

        if (_attributes != null && _attributes.size() > 0 && arrayOfAttributes != null) {
            for (int index = 0; index < arrayOfAttributes.size(); index++) {
                ArrayList<String> curToken = arrayOfAttributes.get(index);
                if (_attributes.containsAll(curToken)) {
                    indexes.add(index);
                }
            }
        }

        return indexes;
    }

    /**
     * Returns the set itself, so a caller's changes to it change this token.
     */
    public Set<String> getAttributes() {
        return _attributes;
    }

    public abstract Map<String, Object> toStandardObjects();

    public abstract String string();
}
