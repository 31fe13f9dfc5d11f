// Stand-in for LitePal's model base class: save() inserts the object as a new row of its table.
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {
    public boolean save() {
        return LitePal.insert(this);
    }
}
