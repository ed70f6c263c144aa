/*
 * Gson mapping for a list of fluids under "fluides". Each fluid has a name, gwp and odp values,
 * minimum, maximum and critical temperatures, and a table of temperature rows that give pressure
 * in bar, PSI and hPa. Fluids compare so that names containing "melange" come first.
 */
package com.sellator.docs.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FluidCharacteristics {

    @SerializedName("fluides")
    private List<Fluid> fluids;

    public List<Fluid> getFluids() {
        return fluids;
    }

    /**
     * Comparable is used raw, so compareTo takes Object and casts it; comparing with anything
     * other than a Fluid throws ClassCastException.
     */
    public class Fluid implements Comparable {

        @SerializedName("nom")
        private String name;

        @SerializedName("gwp")
        private Integer gwp;

        @SerializedName("odp")
        private String odp;

        /**
         * Boxed Float fields stay null when their key is absent from the JSON.
         */
        @SerializedName("temp\u00e9rature minimale")
        private Float tempMin;

        @SerializedName("temp\u00e9rature maximale")
        private Float tempMax;

        @SerializedName("temp\u00e9rature critique")
        private Float tempCritical;

        @SerializedName("values")
        private List<FluidValue> values;

        public String getName() {
            return name;
        }

        /**
         * An empty string stands for a missing gwp, so callers can show it without a null check;
         * 1430 becomes "1430".
         */
        public String getGwp() {
            return gwp != null ? gwp.toString() : "";
        }

        public List<FluidValue> getValues() {
            return values;
        }

        /**
         * Names containing "melange" in any case sort before the others. Other pairs, and pairs of
         * two such names, compare by name case-sensitively, so "Z" precedes "a".
         */
        @Override
        public int compareTo(Object lhs) {
            Fluid fluid1 = (Fluid) lhs;
            boolean otherIsMix = fluid1.getName().toLowerCase().contains("melange");
            boolean isMix = getName().toLowerCase().contains("melange");
            return (otherIsMix && !isMix) ? 1 : ((isMix && !otherIsMix) ? -1 : getName().compareTo(fluid1.getName()));
        }
    }

    public class FluidValue {

        /**
         * Every value in a row is a boxed Float, and the getters return null for any key the row
         * lacks.
         */
        @SerializedName("temp\u00e9rature")
        private Float temperature;

        @SerializedName("pression (bar)")
        private Float bar;

        @SerializedName("pression (PSI)")
        private Float psi;

        @SerializedName("pression (hPa)")
        private Float hpa;

        public Float getTemperature() {
            return temperature;
        }

        public Float getPressureInBar() {
            return bar;
        }

        public Float getPressureInPsi() {
            return psi;
        }

        public Float getPressureInHpa() {
            return hpa;
        }
    }
}
