/*
 * Wraps a byte buffer that holds a fixed-layout settings record and exposes each field through a
 * get/set pair bound to a fixed byte offset. Integer fields are 32-bit little-endian values at
 * 4-byte steps; text fields are NUL-terminated strings in fixed-width slots. Every accessor reads
 * or writes the one shared array in place, so changes show at once through getBytes(). equals and
 * hashCode compare buffer contents, and getCopy gives an independent instance that can be edited
 * without touching the original.
 */
package com.jaltato.dashcam.amba.core;

import com.jaltato.dashcam.util.Logger;

import java.util.Arrays;

public class AmbaSetting {
    /**
     * Backing record, shared rather than owned: the constructor keeps the caller's array and
     * getBytes hands the same array back. The highest field ends at byte 515, so a buffer of at
     * least 516 bytes is needed for every accessor to work; a shorter one throws
     * ArrayIndexOutOfBoundsException only when a field past its end is touched.
     */
    private byte[] bytes;

    public AmbaSetting(byte[] data) {
        // Keeps the reference, so later writes to data by the caller show up here and setters here
        // change the caller's array; a null array is accepted but any later access throws
        // NullPointerException.
        bytes = data;
    }

    public AmbaSetting getCopy() {
        // A fresh array of the same length breaks the sharing, so setters on the copy leave this
        // instance alone, and the copy equals this one until either is changed.
        byte[] b = new byte[bytes.length];
        System.arraycopy(bytes, 0, b, 0, bytes.length);
        return new AmbaSetting(b);
    }

    @Override
    public boolean equals(Object anObject) {
        if (anObject == null) {
            return false;
        }

        if (!(anObject instanceof AmbaSetting)) {
            return false;
        }

        // Content equality: two instances over different arrays are equal when both arrays have
        // the same length and bytes.
        return Arrays.equals(bytes, ((AmbaSetting)anObject).bytes);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing contents, so the hash changes after any setter; an instance
        // used as a HashMap key or HashSet member must not be modified while stored.
        return Arrays.hashCode(bytes);
    }

    public byte[] getBytes() {
        // Returns the live buffer, not a copy, so it reflects every earlier setter call and writes
        // into it change this setting.
        return bytes;
    }

    private int getInt(int start) {
        // Assembles the value low byte first: bytes 2C 01 00 00 at start give 0x2C | 0x01 << 8 =
        // 44 + 256 = 300.
        int result = 0;
        for (int i = 0; i < 4; i++) {
            int b = bytes[start + i];
            // Java bytes are signed, so without adding 256 a byte such as 0xFF (-1) would widen to
            // all ones and overwrite the higher bits already ORed in.
            if (b < 0) {
                b += 256;
            }
            // The fourth byte lands in bits 24 to 31, so FF FF FF FF yields -1 and any value above
            // 0x7FFFFFFF reads back negative.
            result |= b << (8 * i);
        }
        // Every field read is logged with its offset and decoded value.
        Logger.v("Setting", "getInt(" + start + ") = " + result);
        
        return result;
    }

    /**
     * Writes in the same little-endian order getInt reads, so any int, negative ones included,
     * round-trips: 300 becomes 2C 01 00 00.
     */
    private void setInt(int start, int value) {
        StringBuilder result = new StringBuilder();
        result.append("setInt(" + start + ", " + value + ")");
        
        for (int i = 0; i < 4; i++) {
            bytes[start + i] = (byte)(value & 255);
            // Builds the logged hex of each byte written, appended straight after the call text.
            result.append(String.format("%02X", bytes[start + i]));
            // The arithmetic shift carries the sign into the top, but only four bytes are stored,
            // so -1 is written as FF FF FF FF and reads back as -1.
            value >>= 8;
        }
        
        Logger.v("Setting", result.toString());
    }

    @Override
    public String toString() {
        // Dumps the whole buffer as two uppercase hex digits per byte with no separators, so bytes
        // 0x0A, 0xFF give "0AFF" and the string is twice the buffer length.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff gives the unsigned value 0..255, so a negative byte prints as two
            // digits.
            result.append(String.format("%02X", bytes[i] & 0xff));
        }
        return result.toString();
    }

    /**
     * Decodes up to the first NUL with the platform default charset, so bytes left after the
     * terminator by a longer earlier value are not read. trim() strips leading and trailing
     * characters up to U+0020.
     */
    private String getString(int start, int length) {
        int end = 0;
        // The length bound stops the scan at the slot's end when a value fills the whole slot with
        // no terminator, so it never reads into the next field.
        while (end < length && bytes[start + end] != 0) {
            end++;
        }
        return new String(bytes, start, end).trim();
    }

    private void setString(int start, int maxLength, String s) {
        // Encodes with the same platform default charset getString decodes with; a null argument
        // throws NullPointerException.
        byte[] b = s.getBytes();
        // One byte is kept for the terminator: with maxLength 16 a 20-byte name copies 15 bytes
        // and puts the NUL at start + 15. The cut counts bytes, not characters, so a multibyte
        // character may be split.
        int len = b.length >= maxLength ? maxLength - 1 : b.length;
        System.arraycopy(b, 0, bytes, start, len);
        // Bytes after the terminator keep whatever an earlier longer value left there; getString
        // stops at this NUL, so they are not read.
        bytes[start + len] = 0;
    }

    public int get_checksum() {
        // Offset 0 holds the checksum; no setter recomputes it, so after editing other fields it
        // stays at its old value until set_checksum is called.
        return getInt(0);
    }

    public void set_checksum(int checksum) {
        setInt(0, checksum);
    }

    public int get_cfg_struct_version() {
        return getInt(4);
    }

    public void set_cfg_struct_version(int version) {
        setInt(4, version);
    }

    public String get_product_name() {
        // Text slots run back to back: product name 8..23, serial number 24..39, version 40..49,
        // reserved 50..51, each holding one byte less of text than its width.
        return getString(8, 16);
    }

    public void set_product_name(String name) {
        setString(8, 16, name);
    }

    public String get_serial_number() {
        return getString(24, 16);
    }

    public void set_serial_number(String serial_number) {
        setString(24, 16, serial_number);
    }

    public String get_version() {
        return getString(40, 10);
    }

    public void set_version(String version) {
        setString(40, 10, version);
    }

    public String get_reserved() {
        // With a 2-byte slot this field holds at most one byte of text followed by the NUL.
        return getString(50, 2);
    }

    public void set_reserved(String reserved) {
        setString(50, 2, reserved);
    }

    public int get_front_resolution() {
        // Integer fields resume at 52: the front camera uses 52..75 and the rear camera 76..99,
        // each as resolution, framerate, quality, brightness, contrast, sharpness.
        return getInt(52);
    }

    public void set_front_resolution(int resolution) {
        setInt(52, resolution);
    }

    public int get_front_framerate() {
        return getInt(56);
    }

    public void set_front_framerate(int framerate) {
        setInt(56, framerate);
    }

    public int get_front_quality() {
        return getInt(60);
    }

    public void set_front_quality(int quality) {
        setInt(60, quality);
    }

    public int get_front_brightness() {
        return getInt(64);
    }

    public void set_front_brightness(int brightness) {
        setInt(64, brightness);
    }

    public int get_front_constrast() {
        return getInt(68);
    }

    public void set_front_constrast(int constrast) {
        setInt(68, constrast);
    }

    public int get_front_shapness() {
        return getInt(72);
    }

    public void set_front_shapness(int shapness) {
        setInt(72, shapness);
    }

    public int get_rear_resolution() {
        return getInt(76);
    }

    public void set_rear_resolution(int resolution) {
        setInt(76, resolution);
    }

    public int get_rear_framerate() {
        return getInt(80);
    }

    public void set_rear_framerate(int framerate) {
        setInt(80, framerate);
    }

    public int get_rear_quality() {
        return getInt(84);
    }

    public void set_rear_quality(int quality) {
        setInt(84, quality);
    }

    public int get_rear_brightness() {
        return getInt(88);
    }

    public void set_rear_brightness(int brightness) {
        setInt(88, brightness);
    }

    public int get_rear_contrast() {
        return getInt(92);
    }

    public void set_rear_contrast(int contrast) {
        setInt(92, contrast);
    }

    public int get_rear_sharpness() {
        return getInt(96);
    }

    public void set_rear_sharpness(int sharpness) {
        setInt(96, sharpness);
    }

    public int get_audio_record() {
        // Audio recording, its volume, voice ment and ment volume occupy 100..115.
        return getInt(100);
    }

    public void set_audio_record(int audio_record) {
        setInt(100, audio_record);
    }

    public int get_audio_record_volume() {
        return getInt(104);
    }

    public void set_audio_record_volume(int audio_record_volume) {
        setInt(104, audio_record_volume);
    }

    public int get_voice_ment() {
        return getInt(108);
    }

    public void set_voice_ment(int voice_ment) {
        setInt(108, voice_ment);
    }

    public int get_audio_ment_volume() {
        return getInt(112);
    }

    public void set_audio_ment_volume(int volume) {
        setInt(112, volume);
    }

    public int get_enable_driving_guide() {
        return getInt(116);
    }

    public void set_enable_driving_guide(int enable) {
        setInt(116, enable);
    }

    public int get_acceleration_sensor() {
        return getInt(120);
    }

    public void set_acceleration_sensor(int acceleration_sensor) {
        setInt(120, acceleration_sensor);
    }

    public int get_enable_av_out() {
        return getInt(124);
    }

    public void set_enable_av_out(int enable) {
        setInt(124, enable);
    }

    public int get_av_out_mode() {
        return getInt(128);
    }

    public void set_av_out_mode(int av_out_mode) {
        setInt(128, av_out_mode);
    }

    public int get_record_cevent_overwrite() {
        // The five overwrite values sit in consecutive slots from 132 through 151.
        return getInt(132);
    }

    public void set_record_cevent_overwrite(int cevent_overwrite) {
        setInt(132, cevent_overwrite);
    }

    public int get_record_motion_overwrite() {
        return getInt(136);
    }

    public void set_record_motion_overwrite(int motion_overwrite) {
        setInt(136, motion_overwrite);
    }

    public int get_record_prevent_overwrite() {
        return getInt(140);
    }

    public void set_record_prevent_overwrite(int prevent_overwrite) {
        setInt(140, prevent_overwrite);
    }

    public int get_record_manual_overwrite() {
        return getInt(144);
    }

    public void set_record_manual_overwrite(int manual_overwrite) {
        setInt(144, manual_overwrite);
    }

    public int get_record_image_overwrite() {
        return getInt(148);
    }

    public void set_record_image_overwrite(int image_overwrite) {
        setInt(148, image_overwrite);
    }

    public int get_parking_front_resolution() {
        // Parking settings fill 152..203 in 4-byte steps, ending with the time limit at 200.
        return getInt(152);
    }

    public void set_parking_front_resolution(int parking_front_resolution) {
        setInt(152, parking_front_resolution);
    }

    public int get_parking_front_framerate() {
        return getInt(156);
    }

    public void set_parking_front_framerate(int parking_front_framerate) {
        setInt(156, parking_front_framerate);
    }

    public int get_parking_front_quality() {
        return getInt(160);
    }

    public void set_parking_front_quality(int parking_front_quality) {
        setInt(160, parking_front_quality);
    }

    public int get_parking_rear_resolution() {
        return getInt(164);
    }

    public void set_parking_rear_resolution(int parking_rear_resolution) {
        setInt(164, parking_rear_resolution);
    }

    public int get_parking_rear_framerate() {
        return getInt(168);
    }

    public void set_parking_rear_framerate(int parking_rear_framerate) {
        setInt(168, parking_rear_framerate);
    }

    public int get_parking_rear_quality() {
        return getInt(172);
    }

    public void set_parking_rear_quality(int parking_rear_quality) {
        setInt(172, parking_rear_quality);
    }

    public int get_parking_acceleration_sensor() {
        return getInt(176);
    }

    public void set_parking_acceleration_sensor(int parking_acceleration_sensor) {
        setInt(176, parking_acceleration_sensor);
    }

    public int get_parking_mode_set() {
        return getInt(180);
    }

    public void set_parking_mode_set(int parking_mode_set) {
        setInt(180, parking_mode_set);
    }

    public int get_parking_motion_set() {
        return getInt(184);
    }

    public void set_parking_motion_set(int parking_motion_set) {
        setInt(184, parking_motion_set);
    }

    public int get_parking_front_motion_region() {
        return getInt(188);
    }

    public void set_parking_front_motion_region(int parking_front_motion_region) {
        setInt(188, parking_front_motion_region);
    }

    public int get_parking_rear_motion_region() {
        return getInt(192);
    }

    public void set_parking_rear_motion_region(int parking_rear_motion_region) {
        setInt(192, parking_rear_motion_region);
    }

    public int get_parking_motion_sensitivity() {
        return getInt(196);
    }

    public void set_parking_motion_sensitivity(int parking_motion_sensitivity) {
        setInt(196, parking_motion_sensitivity);
    }

    public int get_parking_time_limit() {
        return getInt(200);
    }

    public void set_parking_time_limit(int parking_time_limit) {
        setInt(200, parking_time_limit);
    }

    public int get_battery_12v_R_off() {
        // Each of the two battery thresholds is a plain 32-bit value; no scaling is applied on
        // read or write.
        return getInt(204);
    }

    public void set_battery_12v_R_off(int battery_12v_R_off) {
        setInt(204, battery_12v_R_off);
    }

    public int get_battery_24v_R_off() {
        return getInt(208);
    }

    public void set_battery_24v_R_off(int battery_24v_R_off) {
        setInt(208, battery_24v_R_off);
    }

    public int get_partition_type() {
        return getInt(212);
    }

    public void set_partition_type(int partition_type) {
        setInt(212, partition_type);
    }

    public int get_security_led_mode() {
        return getInt(216);
    }

    public void set_security_led_mode(int security_led_mode) {
        setInt(216, security_led_mode);
    }

    public int get_enable_format_sd() {
        return getInt(220);
    }

    public void set_enable_format_sd(int enable_format_sd) {
        setInt(220, enable_format_sd);
    }

    public int get_driving_guide_version() {
        return getInt(224);
    }

    public void set_driving_guide_version(int guide_version) {
        setInt(224, guide_version);
    }

    public String get_setting_path() {
        // The longest text slot, 228..355, holds up to 127 bytes of path plus its terminator.
        return getString(228, 128);
    }

    public void set_setting_path(String setting_path) {
        setString(228, 128, setting_path);
    }

    public String get_micom_version() {
        // Occupies 356..371, so at most 15 bytes of text are kept.
        return getString(356, 16);
    }

    public void set_micom_version(String micom_version) {
        setString(356, 16, micom_version);
    }

    public int get_gmt_offset() {
        // Stored as a signed int, so negative offsets survive setInt and getInt unchanged.
        return getInt(372);
    }

    public void set_gmt_offset(int gmt_offset) {
        setInt(372, gmt_offset);
    }

    public int get_daylight_offset() {
        return getInt(376);
    }

    public void set_daylight_offset(int daylight_offset) {
        setInt(376, daylight_offset);
    }

    public String get_tz_key() {
        // Occupies 380..411, keeping at most 31 bytes of text; integer fields start again right
        // after it at 412.
        return getString(380, 32);
    }

    public void set_tz_key(String tz_key) {
        setString(380, 32, tz_key);
    }

    public int get_date_format() {
        // From here every field is a 4-byte integer at consecutive offsets up to 512.
        return getInt(412);
    }

    public void set_date_format(int date_format) {
        setInt(412, date_format);
    }

    public int get_speed_unit_format() {
        return getInt(416);
    }

    public void set_speed_unit_format(int speed_unit_format) {
        setInt(416, speed_unit_format);
    }

    public int get_lcd_brightness() {
        return getInt(420);
    }

    public void set_lcd_brightness(int lcd_brightness) {
        setInt(420, lcd_brightness);
    }

    public int get_lcd_off_timer() {
        return getInt(424);
    }

    public void set_lcd_off_timer(int lcd_off_timer) {
        setInt(424, lcd_off_timer);
    }

    public int get_cur_language() {
        return getInt(428);
    }

    public void set_cur_language(int cur_language) {
        setInt(428, cur_language);
    }

    public int get_battery_auto_set() {
        return getInt(432);
    }

    public void set_battery_auto_set(int battery_auto_set) {
        setInt(432, battery_auto_set);
    }

    public int get_wdr() {
        return getInt(436);
    }

    public void set_wdr(int wdr) {
        setInt(436, wdr);
    }

    public int get_ldws_detect() {
        return getInt(440);
    }

    public void set_ldws_detect(int ldws_detect) {
        setInt(440, ldws_detect);
    }

    public int get_ldws_offset_top() {
        return getInt(444);
    }

    public void set_ldws_offset_top(int ldws_offset_top) {
        setInt(444, ldws_offset_top);
    }

    public int get_ldws_offset_bottom() {
        return getInt(448);
    }

    public void set_ldws_offset_bottom(int ldws_offset_bottom) {
        setInt(448, ldws_offset_bottom);
    }

    public int get_ldws_depart_Sensitivity() {
        return getInt(452);
    }

    public void set_ldws_depart_Sensitivity(int ldws_depart_Sensitivity) {
        setInt(452, ldws_depart_Sensitivity);
    }

    public int get_voice_detect() {
        return getInt(456);
    }

    public void set_voice_detect(int voice_detect) {
        setInt(456, voice_detect);
    }

    public int get_local_id() {
        return getInt(460);
    }

    public void set_local_id(int local_id) {
        setInt(460, local_id);
    }

    public int get_low_vol_shutdown() {
        return getInt(464);
    }

    public void set_low_vol_shutdown(int low_vol_shutdown) {
        setInt(464, low_vol_shutdown);
    }

    public int get_adas_car_high() {
        return getInt(468);
    }

    public void set_adas_car_high(int adas_car_high) {
        setInt(468, adas_car_high);
    }

    public int get_ldws_left_depart_Sensitivity() {
        return getInt(472);
    }

    public void set_ldws_left_depart_Sensitivity(int ldws_left_depart_Sensitivity) {
        setInt(472, ldws_left_depart_Sensitivity);
    }

    public int get_ldws_righ_depart_Sensitivity() {
        return getInt(476);
    }

    public void set_ldws_righ_depart_Sensitivity(int ldws_righ_depart_Sensitivity) {
        setInt(476, ldws_righ_depart_Sensitivity);
    }

    public int get_ldws_depart_speed() {
        return getInt(480);
    }

    public void set_ldws_depart_speed(int ldws_depart_speed) {
        setInt(480, ldws_depart_speed);
    }

    public int get_fcws_onoff() {
        return getInt(484);
    }

    public void set_fcws_onoff(int fcws_onoff) {
        setInt(484, fcws_onoff);
    }

    public int get_fcws_frontal_sensitivity() {
        return getInt(488);
    }

    public void set_fcws_frontal_sensitivity(int fcws_frontal_sensitivity) {
        setInt(488, fcws_frontal_sensitivity);
    }

    public int get_fcmd_onoff() {
        return getInt(492);
    }

    public void set_fcmd_onoff(int fcmd_onoff) {
        setInt(492, fcmd_onoff);
    }

    public int get_llws_onoff() {
        return getInt(496);
    }

    public void set_llws_onoff(int llws_onoff) {
        setInt(496, llws_onoff);
    }

    public int get_ldws_onoff() {
        return getInt(500);
    }

    public void set_ldws_onoff(int ldws_onoff) {
        setInt(500, ldws_onoff);
    }

    public int get_hd_resolution() {
        return getInt(504);
    }

    public void set_hd_resolution(int hd_resolution) {
        setInt(504, hd_resolution);
    }

    public int get_parking_night_vision() {
        return getInt(508);
    }

    public void set_parking_night_vision(int parking_night_vision) {
        setInt(508, parking_night_vision);
    }

    public int get_speed_stamp() {
        // The last field, bytes 512..515, sets the 516-byte minimum size this class needs for all
        // accessors.
        return getInt(512);
    }

    public void set_speed_stamp(int speed_stamp) {
        setInt(512, speed_stamp);
    }
}
