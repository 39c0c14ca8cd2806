package com.dalrorio.rc;

/**
 * The resources of the update screens that the device models name.
 */
public class UpdateStrings {

    /**
     * The picture of each drone model.
     */
    public static class Images {
        public static final int img_esmore = R.drawable.img_esmore;
        public static final int img_esultra = R.drawable.img_esultra;
        public static final int img_esfun = R.drawable.img_esfun;
        public static final int img_quasavo2 = R.drawable.img_quasavo2;
    }
}
