/*
 * Names the single record table, its columns and the text formats used for its date and time
 * columns. MANDATORY_COLUMNS lists the columns handed to DbExportImport for that table.
 */
package com.solteren.poop;

import android.provider.BaseColumns;

public final class PoopDbContract {


    private PoopDbContract() {
    }

    public static class PoopEntry implements BaseColumns {

        public final static String TABLE_NAME = "pupu_rec";

        /**
         * Both patterns are fixed-width and start with the most significant field, so the stored
         * strings compare and sort as text in chronological order.
         */
        final static String FORMAT_PATTERN_DATE = "yyyyMMdd";
        final static String FORMAT_PATTERN_TIME = "HH:mm";

        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_MEMO = "memo";
        public static final String COLUMN_NAME_SHAPE = "shape";
        public static final String COLUMN_NAME_AMOUNT = "amount";

        static final String[] MANDATORY_COLUMNS = {
                _ID,
                COLUMN_NAME_COLOR,
                COLUMN_NAME_SHAPE,
                COLUMN_NAME_DATE,
                COLUMN_NAME_TIME
        };
    }
}
