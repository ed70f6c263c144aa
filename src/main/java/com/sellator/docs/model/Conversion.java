/*
 * Gson mapping for a JSON object with three named groups and a list of families. Each family has a
 * name, an alias, an order, start and end unit numbers, and a sorted map of units keyed by string.
 * Each unit holds from and to formulas as strings, a notation, and its order, reference, group and
 * base numbers. Only families and selected unit and family fields have getters.
 */
package com.sellator.docs.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.SortedMap;

public class Conversion {

    @SerializedName("groupes")
    private ConversionGroups groups;

    @SerializedName("familles")
    private List<ConversionFamily> families;

    public List<ConversionFamily> getFamilies() {
        return families;
    }

    /**
     * The JSON holds the groups as an object keyed "1" to "3" rather than as an array, so each key
     * has its own field; Gson ignores any further key.
     */
    public class ConversionGroups {

        @SerializedName("1")
        private ConversionGroup group1;

        @SerializedName("2")
        private ConversionGroup group2;

        @SerializedName("3")
        private ConversionGroup group3;

        public class ConversionGroup {

            @SerializedName("name")
            private String name;

            @SerializedName("ordre")
            private Integer order;
        }
    }

    public class ConversionFamily {

        @SerializedName("name")
        private String name;

        @SerializedName("alias")
        private String alias;

        @SerializedName("ordre")
        private Integer order;

        @SerializedName("unite_depart")
        private Integer startUnit;

        @SerializedName("unite_arrive")
        private Integer endUnit;

        /**
         * Gson fills a SortedMap with string keys, so units iterate in text order: "10" comes
         * before "2".
         */
        @SerializedName("unites")
        private SortedMap<String, Unit> units;

        public class Unit {

            @SerializedName("name")
            private String name;

            @SerializedName("ordre")
            private Integer order;

            @SerializedName("reference")
            private Integer reference;

            @SerializedName("groupe")
            private Integer group;

            /**
             * Formulas stay unparsed strings; nothing in this class evaluates them.
             */
            @SerializedName("formule_from")
            private String formulaFrom;

            @SerializedName("formule_to")
            private String formulaTo;

            @SerializedName("notation")
            private String notation;

            @SerializedName("base")
            private Integer base;

            public String getName() {
                return name;
            }

            public String getFormulaFrom() {
                return formulaFrom;
            }

            public String getFormulaTo() {
                return formulaTo;
            }

            public String getNotation() {
                return notation;
            }
        }

        public String getName() {
            return name;
        }

        /**
         * The integer is returned as text, e.g. 3 becomes "3", the same type as the keys of
         * getUnits. A missing value stays null instead of becoming "null".
         */
        public String getStartUnit() {
            return startUnit == null ? null : startUnit.toString();
        }

        public String getEndUnit() {
            return endUnit == null ? null : endUnit.toString();
        }

        public SortedMap<String, Unit> getUnits() {
            return units;
        }
    }
}
