/*
 * Holds the encrypted license settings that the license checker in the same package reads: serial
 * number, expiry date, domain or inside-IP list, check type, product key, license text and SW
 * number. Each value is a protected static constant, so only code in this package or in subclasses
 * can reach it.
 */
package com.mitabex.auth;

public class AuthInfo {
    /* serial_no */
    protected static final String pbs_serial_no = "F7tS4kDA2OfopWDgV+y/po/LAxavF8jr";

    /* expire_date */
    protected static final String pbs_expire_date = "ICVPkpJE6Gg=";

    /* domain or InsideIP  */
    protected static final String pbs_domain = "lf532O9kkNpd+IZQbUO9FLgTQaDA7LImmroz+mEJEPTwyVdGJfZ0IRsrcT4O1kZuJ59zhDffBJCnzsReljSc4Q==";

    /* nos(Namo) / inside(Inside)범위 */
    protected static final String pbs_type = "HRzaogaMyNY=";

    /* product_key  */
    protected static final String pbs_product_no = "fpI6jgvkV18/YvXjc0F7eisyXfCZIWi1";

    /* license */
    protected static final String pbs_license = "/oCMDaGEEptJHHWqKhZrTk5EhmXeibu9pG4skjtsjFtmrg8iF2tnNL+lnWvJ0kzUv5R6GbTINCsC7C3IIAvzS3e4YiL4AjpLlt8Ek+VKCAfSVLSWHTjHAC7Q/Pkh2t4HDt6fpb4nKb+Qs1QFic4Egi01D0iMPsLkMjAh+qnyellH+xZ2zZ0V9/MzF4dNlLBEDMZ/DgC2QTU/XopkrQhFL+YhCswiY9g76Uugly+PaJEyQ4po9zIgux==";

    /* sw_no */
    protected static final String pbs_sw_no = "EGCadPH0zrk=";
}
