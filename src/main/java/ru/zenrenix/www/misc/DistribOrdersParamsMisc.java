/*
 * Serializable holders for per-distributor order parameter settings. A user's collection is a list
 * of named parameter collections, and each parameter has a numeric type, a use flag and string
 * values. A new collection is filled with one disabled parameter for each DistribOrdersParamsEnum
 * constant, with types 0 to n-1. Lookup by type appends a missing parameter, so collections grow
 * on demand.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.R;

public class DistribOrdersParamsMisc {

    public static class UserDistribsOrdersParamsCollection implements Serializable {
        public ArrayList<DistribOrdersParamCollection> list;

        public UserDistribsOrdersParamsCollection(ArrayList<DistribOrdersParamCollection> collection) {
            list = collection;
        }
    }

    public static class DistribOrdersParamCollection implements Serializable {
        public ArrayList<DistribOrdersParam> list;
        private String name;

        public ArrayList<DistribOrdersParam> getList() {
            ArrayList<DistribOrdersParam> listResult = new ArrayList<DistribOrdersParam>();
            for (DistribOrdersParam param : list) {
                // Returns a new list without types of 0 or less and without types of MAX_VALUE-1
                // or more, so prefilled type 0 never appears. The parameter objects themselves are
                // shared, so changing them changes the collection.
                if (param.type > 0 && param.type < Integer.MAX_VALUE - 1) {
                    listResult.add(param);
                }
            }
            return listResult;
        }

        public DistribOrdersParamCollection(String name) {
            this.name = name;
            list = new ArrayList<DistribOrdersParam>();
            for (int i = 0; i < DistribOrdersParamsStorage.DistribOrdersParamsEnum.values().length; i++) {
                list.add(new DistribOrdersParam(i, false));
            }
        }

        public String getName() {
            // An empty name is shown as the localized default distributor label.
            return (name.equals("")) ? Core.getString(R.string.distrib) : name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * A linear search where the first parameter with a matching type wins. If none matches, a
         * disabled parameter of that type is appended and returned, so every call yields a
         * non-null result.
         */
        public DistribOrdersParam getDistribOrdersParams(int type) {
            for (DistribOrdersParam param : list) {
                if (param.equals(type)) {
                    return param;
                }
            }
            list.add(new DistribOrdersParam(type, false));
            return list.get(list.size() - 1);
        }
    }

    public static class DistribOrdersParam implements Serializable {
        public int type = 0;
        public boolean use = false;
        public ArrayList<String> values;

        public DistribOrdersParam() {
            values = new ArrayList<String>();
        }

        public DistribOrdersParam(int type, Boolean use) {
            values = new ArrayList<String>();
            this.type = type;
            this.use = use;
        }

        /**
         * This overloads rather than overrides Object.equals. List methods such as contains or
         * indexOf therefore do not use it.
         */
        public boolean equals(int t) {
            return type == t;
        }
    }

    public static class DistribCollection extends DistribOrdersParamCollection implements Serializable {
        /**
         * Defaults to 0 through the one-argument constructor. isSystem compares it with the number
         * of CollectionType.System.
         */
        public int systemType;

        public DistribCollection(String name) {
            this(name, 0);
        }

        public DistribCollection(String name, int type) {
            super(name);
            systemType = type;
        }

        public boolean isSystem() {
            return systemType == Enums.CollectionType.System.getNumber();
        }
    }
}
