/*
 * Groups the integer codes for camera settings into nested constant classes under Define, one
 * class per setting, each value a plain int. Classes that share names use different numbers, so a
 * value must be read through the class of its own setting.
 */
package com.jaltato.dashcam.config;

public class F750Config extends BlackboxConfig {
    /**
     * Shadows the base TAG with this class's own simple name.
     */
    protected static final String TAG = F750Config.class.getSimpleName();


    /**
     *공통
     */
    public static class Define {
        /**
         * OnOff and Use both map to 0 and 1, so only the class name tells their meaning apart.
         */
        public static final class OnOff {
            public static final int OFF = 0;
            public static final int ON = 1;
        }

        public static final class Use {
            public static final int NOT_USE = 0;
            public static final int USE = 1;
        }

        /**
         * Ordered by the names, from VGA at 1 up to FHD at 3; no value is 0.
         */
        public static final class VideoResolution {
            public static final int FHD = 3;
            public static final int HD = 2;
            public static final int VGA = 1;
        }

        public static final class Brightness {
            public static final int DARK = 0;
            public static final int NORMAL = 1;
            public static final int BRIGHT = 2;
        }

        /**
         * Five steps from 1 to 5, rising with the sensitivity in the names.
         */
        public static final class Sensitivity {
            public static final int VERY_INSENSITIVITY = 1;
            public static final int INSENSITIVITY = 2;
            public static final int NORMAL = 3;
            public static final int SENSITIVITY = 4;
            public static final int VERY_SENSITIVITY = 5;
        }

        /**
         * Uses only 0 for off plus the odd points of the 1 to 5 scale, so NORMAL matches
         * Sensitivity.NORMAL at 3, while INSENSITIVITY is 1 here and 2 in Sensitivity.
         */
        public static final class MotionSensitivity {
            public static final int OFF = 0;
            public static final int INSENSITIVITY = 1;
            public static final int NORMAL = 3;
            public static final int SENSITIVITY = 5;
        }

        /**
         * LDWS and FCWS sensitivities both start at 0, unlike Sensitivity, so NORMAL is 1 here and
         * 3 there.
         */
        public static final class LDWSSensitivity {
            public static final int INSENSITIVITY = 0;
            public static final int NORMAL = 1;
            public static final int SENSITIVITY = 2;
        }

        public static final class FCWSSensitivity {
            public static final int INSENSITIVITY = 0;
            public static final int NORMAL = 1;
            public static final int SENSITIVITY = 2;
        }

        /**
         * Each value equals the number in its name, e.g. H24 is 24.
         */
        public static final class OffTimer {
            public static final int H06 = 6;
            public static final int H12 = 12;
            public static final int H24 = 24;
            public static final int H48 = 48;
        }

        /**
         * Values are indexes 0 to 7, not voltages; the voltage appears only in the name, in 0.1 V
         * steps from 11.6 to 12.3.
         */
        public static final class LowVoltage12 {
            public static final int V11_6 = 0;
            public static final int V11_7 = 1;
            public static final int V11_8 = 2;
            public static final int V11_9 = 3;
            public static final int V12_0 = 4;
            public static final int V12_1 = 5;
            public static final int V12_2 = 6;
            public static final int V12_3 = 7;
        }

        /**
         * Same 0 to 7 indexing as LowVoltage12, with names stepping by 0.2 V from 23.2 to 24.6, so
         * index 4 is V12_0 in one class and V24_0 in the other.
         */
        public static final class LowVoltage24 {
            public static final int V23_2 = 0;
            public static final int V23_4 = 1;
            public static final int V23_6 = 2;
            public static final int V23_8 = 3;
            public static final int V24_0 = 4;
            public static final int V24_2 = 5;
            public static final int V24_4 = 6;
            public static final int V24_6 = 7;
        }

        /**
         * TYPE_CONT and TYPE_EVENT reuse the values of TYPE_A and TYPE_B, so a stored 1 or 2
         * cannot by itself tell the two groups apart.
         */
        public static final class PartitionType {
            public static final int TYPE_A = 1;
            public static final int TYPE_B = 2;
            public static final int TYPE_C = 3;

            public static final int TYPE_CONT = 1;
            public static final int TYPE_EVENT = 2;
        }

        /**
         * Indexes 0 to 3 in rising order of the speed in the name, not the speed itself.
         */
        public static final class LDWSSpeed {
            public static final int KPH50 = 0;
            public static final int KPH60 = 1;
            public static final int KPH80 = 2;
            public static final int KPH100 = 3;
        }


        /**
         * DISABLE is 0, and M_1 to M_4 equal the digit in their names.
         */
        public static final class SecurityLed {
            public static final int DISABLE = 0;
            public static final int M_1 = 1;
            public static final int M_2 = 2;
            public static final int M_3 = 3;
            public static final int M_4 = 4;
        }

        public static final class VoiceVolume {
            public static final int VO_0 = 0;
            public static final int VO_1 = 1;
            public static final int VO_2 = 2;
            public static final int VO_3 = 3;
        }

        /**
         * Codes are not contiguous: RUSSIAN at 2 is deprecated and SPANISH is 4, so a value cannot
         * index a plain 0-based list.
         */
        public static final class Language {
            public static final int ENGLISH = 0;
            public static final int FRENCH = 1;
            @Deprecated public static final int RUSSIAN = 2;
            public static final int SPANISH = 4;
        }

        public static final class DaylightOffset {
            public static final int OFF = 0;
            public static final int ON = 1;
        }

        public static final class SpeedUnit {
            public static final int KPH = 0;
            public static final int MPH = 1;
        }




        public static final class VehicleType {
            public static final int SEDAN = 0;
            public static final int SUV = 1;
            public static final int TRUCK= 2;
        }

        /**
         * 0 turns parking recording off; 1 and 2 choose between the two modes.
         */
        public static final class ParkingMode {

            public static final int NOT_USE = 0;
            public static final int MOTION_DETECT = 1;
            public static final int TIME_LAPSE = 2;

        }

        /**
         * Values are milliseconds: 10*60*1000 = 600000 and 30*1000 = 30000, with LCD_OFF_TIME_0 at
         * 0; the declared order is not sorted by value.
         */
        public static final class LcdAutoOffTime {
            public static final int LCD_OFF_TIME_0 = 0;
            public static final int LCD_OFF_TIME_10MIN = 10*60*1000;
            public static final int LCD_OFF_TIME_30SEC = 30*1000;
        }

    }






}
