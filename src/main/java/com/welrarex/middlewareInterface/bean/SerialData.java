/*
 * Plain, non-Parcelable holder for one scale reading: steady flag, weight, unit and tare kept as
 * the strings supplied, and a sensor status. Status is set from an integer code rather than from
 * the enum, and toString prints every field.
 */
package com.welrarex.middlewareInterface.bean;

public  class SerialData {
        public enum Status{
            /**
             * 正常
             */
            NORM,
            /**
             * 传感器错误
             */
            ERRO
        }
        private boolean steady;
        private String weight;
        private String unit;
        private String tare;
        /**
         * Stays null until setStatus is called.
         */
        private Status status;

        public boolean isSteady() {
            return steady;
        }

        public void setSteady(boolean steady) {
            this.steady = steady;
        }

        public String getWeight() {
            return weight;
        }

        public void setWeight(String weight) {
            this.weight = weight;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getTare() {
            return tare;
        }

        public void setTare(String tare) {
            this.tare = tare;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * Only code 1 maps to ERRO; every other value, such as 0, 2 or -1, maps to NORM.
         */
        public void setStatus(int status) {
            if (status != 1){
                this.status = Status.NORM;
            }else{
                this.status = Status.ERRO;
            }
        }

        @Override
        public String toString() {
            return "SerialData{" +
                    "steady=" + steady +
                    ", weight='" + weight + '\'' +
                    ", unit='" + unit + '\'' +
                    ", tare='" + tare + '\'' +
                    ", status=" + status +
                    '}';
        }
    }
