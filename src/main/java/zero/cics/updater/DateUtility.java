package zero.cics.updater;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * This is a Date Util Class
 *      
 */
public class DateUtility {
    /**
     * format= yyyyMMddHHmmSSS
     * @return the current time
     */
    public static String getCurrentTimeString() {
       
        String time = "";
        // A new formatter is built on each call, so no SimpleDateFormat state is shared between
        // threads calling this method.
        Format format = new SimpleDateFormat("yyyyMMddHHmmSSS");
        //The current date
        time = format.format(new Date());
        
        return time;        
    }
    public static void main(String[] args) {
        System.out.println(getCurrentTimeString());
    }
}
