/*
 * Holds named int arrays of fixed hexadecimal constants inside the nested Styleable class, with no
 * methods, logic or instance state. Code reaches an array as ResourceIds.Styleable.name, and every
 * reader shares the same static array instance. Each non-empty array lists its values in ascending
 * order, and many arrays are declared empty. One value may sit in several arrays, so the arrays
 * are independent groupings rather than a partition of the values.
 */
package com.zalnodor.balance;

/**
 * The outer class is final and declares nothing but the nested Styleable class, which holds every
 * array.
 */
public final class ResourceIds {

    /**
     * As a static nested class, Styleable needs no outer instance. Its fields are initialised
     * once, when the class is first used, and are never reassigned because each one is final.
     */
    public static final class Styleable {
        /**
         * An empty array has length zero, so it has no valid index and any loop over it runs no
         * times; the other emptyAttrs fields behave the same way.
         */
        public static final int[] emptyAttrsOne = {};
        /**
         * A single-value array still has its value at index zero. The same value, 0x010100b3, also
         * opens imageAttrs and fontAttrs.
         */
        public static final int[] layoutAttrsA = {
                0x010100b3
        };
        public static final int[] layoutAttrsB = {
                0x0101013f
        };
        public static final int[] emptyAttrsTwo = {};
        public static final int[] panelAttrs = {
                0x7f040081, 0x7f040083, 0x7f0400d2, 0x7f040141, 0x7f0401e1, 0x7f040232
        };
        public static final int[] rowAttrs = {
                0x7f04011b, 0x7f04015b
        };
        public static final int[] tabAttrs = {
                0x7f040022, 0x7f040023, 0x7f040024
        };
        public static final int[] emptyAttrsThree = {};
        /**
         * Values in each array run in ascending order, here from 0x0101011c to 0x0101030d.
         * Inserting a value or reordering the array shifts the index of every later entry for any
         * code that reads it by position.
         */
        public static final int[] textAttrs = {
                0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
        };
        /**
         * 0x01010199 appears in sizeAttrs, shapeAttrs and hideAttrs. Removing or changing it in
         * one array leaves the other two untouched.
         */
        public static final int[] sizeAttrs = {
                0x010100d0, 0x01010199
        };
        public static final int[] shapeAttrs = {
                0x01010199, 0x01010449, 0x0101044a, 0x0101044b
        };
        public static final int[] frameAttrs = {
                0x010100d4, 0x0101048f, 0x01010540, 0x7f040116,
                0x7f04011c, 0x7f04017a
        };
        public static final int[] gridAttrs = {
                0x7f0401d4, 0x7f0401d5, 0x7f0401d6, 0x7f0401d7
        };
        public static final int[] pairAttrs = {
                0x7f040178, 0x7f040179
        };
        public static final int[] scrollAttrs = {
                0x01010119, 0x7f0401d1, 0x7f040226, 0x7f040227
        };
        public static final int[] colorAttrs = {
                0x01010142, 0x7f040223, 0x7f040224, 0x7f040225
        };
        public static final int[] listAttrs = {
                0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 0x01010170, 0x01010392, 0x01010393
        };
        public static final int[] emptyAttrsFour = {};
        public static final int[] emptyAttrsFive = {};
        public static final int[] chipAttrs = {
                0x7f040073, 0x7f040074, 0x7f040075
        };
        public static final int[] badgeAttrs = {
                0x7f040071, 0x7f040077, 0x7f040078
        };
        public static final int[] cardAttrs = {
                0x7f040072, 0x7f040076
        };
        /**
         * This array holds 66 entries: 0x7f04002e and 0x7f04002f, then 0x7f040031 through
         * 0x7f040070 with 0x7f040051 skipped, then 0x7f040219 at the end. Because 0x7f040030 and
         * 0x7f040051 are absent, an entry's index cannot be derived from its value by subtraction.
         */
        public static final int[] themeAttrs = {
                0x7f04002e, 0x7f04002f, 0x7f040031, 0x7f040032, 0x7f040033, 0x7f040034, 0x7f040035, 0x7f040036, 0x7f040037, 0x7f040038, 0x7f040039, 0x7f04003a, 0x7f04003b, 0x7f04003c, 0x7f04003d, 0x7f04003e, 0x7f04003f, 0x7f040040, 0x7f040041, 0x7f040042, 0x7f040043, 0x7f040044, 0x7f040045, 0x7f040046, 0x7f040047, 0x7f040048, 0x7f040049, 0x7f04004a, 0x7f04004b, 0x7f04004c, 0x7f04004d, 0x7f04004e, 0x7f04004f, 0x7f040050, 0x7f040052, 0x7f040053, 0x7f040054, 0x7f040055, 0x7f040056, 0x7f040057, 0x7f040058, 0x7f040059, 0x7f04005a, 0x7f04005b, 0x7f04005c, 0x7f04005d, 0x7f04005e, 0x7f04005f, 0x7f040060, 0x7f040061, 0x7f040062, 0x7f040063, 0x7f040064, 0x7f040065, 0x7f040066, 0x7f040067, 0x7f040068, 0x7f040069, 0x7f04006a, 0x7f04006b, 0x7f04006c, 0x7f04006d, 0x7f04006e, 0x7f04006f, 0x7f040070, 0x7f040219
        };
        public static final int[] dialogAttrs = {
                0x7f040085, 0x7f040124, 0x7f040125, 0x7f040126, 0x7f040127, 0x7f040147
        };
        public static final int[] emptyAttrsSix = {};
        public static final int[] menuAttrs = {
                0x7f04008a, 0x7f04008b, 0x7f04008d, 0x7f04008e
        };
        public static final int[] toolbarAttrs = {
                0x7f04002b
        };
        /**
         * The array opens with the same value that layoutAttrsB holds alone. It then lists two
         * consecutive runs, 0x7f0400ab to 0x7f0400b0 and 0x7f0400f8 to 0x7f0400fc, for 13 entries
         * in all.
         */
        public static final int[] windowAttrs = {
                0x0101013f, 0x01010140, 0x7f0400ab, 0x7f0400ac, 0x7f0400ad, 0x7f0400ae, 0x7f0400af, 0x7f0400b0, 0x7f0400f8, 0x7f0400f9, 0x7f0400fa, 0x7f0400fb, 0x7f0400fc
        };
        public static final int[] emptyAttrsSeven = {};
        public static final int[] progressAttrs = {
                0x7f0400b3, 0x7f0400c2, 0x7f0400c3, 0x7f0400c4, 0x7f0401c8, 0x7f0401c9
        };
        public static final int[] emptyAttrsEight = {};
        public static final int[] seekAttrs = {
                0x7f040173, 0x7f040174
        };
        public static final int[] switchAttrs = {
                0x010101a5, 0x0101031f, 0x7f04002c
        };
        public static final int[] slideAttrs = {
                0x01010107, 0x7f0400a9, 0x7f0400aa
        };

 public static final int[] spinnerAttrs = {
                0x7f04016a, 0x7f0401d8
    };

    public static final int[] imageAttrs = {
                0x010100b3, 0x7f040170, 0x7f040171, 0x7f040172, 0x7f040175, 0x7f040176, 0x7f040177
    };
    public static final int[] stripAttrs = {
                0x7f040093, 0x7f040094
    };
    public static final int[] emptyAttrsNine = {};
    public static final int[] emptyAttrsTen = {};
    public static final int[] ringAttrs = {
                0x7f040089
    };




    public static final int[] tagAttrs = {
                0x7f040165, 0x7f04017c
    };
    public static final int[] ratingAttrs = {
                0x7f040134, 0x7f040135, 0x7f040136, 0x7f040137, 0x7f040138, 0x7f040139
    };
    public static final int[] emptyAttrsEleven = {};
    public static final int[] miscAttrs = {
                0x01010109, 0x01010200, 0x7f04013d
    };

        public static final int[] emptyAttrsTwelve = {};

    public static final int[] pickerAttrs = {
                0x010101a5, 0x01010514
    };

    public static final int[] emptyAttrsThirteen = {};


    public static final int[] fontAttrs = {
                0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
    };
    public static final int[] insetAttrs = {
                0x010102ac, 0x010102ad
    };
    public static final int[] linkAttrs = {
                0x7f0400ca, 0x7f040157, 0x7f040158
    };

        public static final int[] emptyAttrsFourteen = {};

    public static final int[] noteAttrs = {
                0x7f0401da, 0x7f0401db
    };

        public static final int[] emptyAttrsFifteen = {};

    public static final int[] alertAttrs = {
                0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0
    };

        public static final int[] emptyAttrsSixteen = {};
        public static final int[] emptyAttrsSeventeen = {};
        public static final int[] emptyAttrsEighteen = {};
    public static final int[] borderAttrs = {
                0x01010176, 0x010102c9, 0x7f040199
    };

    public static final int[] hintAttrs = {
                0x7f0401d3
    };

        public static final int[] fillAttrs = {
                0x7f04019a, 0x7f04019d
    };
    public static final int[] emptyAttrsNineteen = {};


    public static final int[] captionAttrs = {
                0x7f04015c
    };
    public static final int[] labelAttrs = {
                0x7f04008c
    };



        public static final int[] emptyAttrsTwenty = {};
    public static final int[] tabBarAttrs = {
                0x7f0400a6, 0x7f0400e1, 0x7f0401b7
    };
    public static final int[] stepAttrs = {
                0x7f0401ca, 0x7f0401cb
    };


    public static final int[] iconAttrs = {
                0x0101011f, 0x7f040116, 0x7f04018e
    };

        public static final int[] actionAttrs = {
                0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f0401a7
    };

    /**
     * This array holds exactly the same six values in the same order as textAttrs, but it is a
     * separate array object. Changing the elements of one therefore does not change the other.
     */
    public static final int[] textViewAttrs = {
                0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
    };

    public static final int[] hideAttrs = {
                0x01010199
    };

    public static final int[] emptyAttrsTwentyOne = {};
    public static final int[] animAttrs = {
                0x01010002, 0x010100f2, 0x0101014f
    };
    /**
     * This array holds 25 entries: 0x7f0401e7 through 0x7f0401fc, then 0x7f0401ff to 0x7f040201.
     * 0x7f0401fd and 0x7f0401fe are skipped, so entries after index 21 sit two places earlier than
     * their values alone would suggest.
     */
    public static final int[] keyAttrs = {
                0x7f0401e7, 0x7f0401e8, 0x7f0401e9, 0x7f0401ea, 0x7f0401eb, 0x7f0401ec, 0x7f0401ed, 0x7f0401ee, 0x7f0401ef, 0x7f0401f0, 0x7f0401f1, 0x7f0401f2, 0x7f0401f3, 0x7f0401f4, 0x7f0401f5, 0x7f0401f6, 0x7f0401f7, 0x7f0401f8, 0x7f0401f9, 0x7f0401fa, 0x7f0401fb, 0x7f0401fc, 0x7f0401ff, 0x7f040200, 0x7f040201
    };

        public static final int[] emptyAttrsTwentyTwo = {};
        public static final int[] emptyAttrsTwentyThree = {};
    public static final int[] checkAttrs = {
                0x01010034, 0x7f040117, 0x7f040118
    };

        @Deprecated
    public static final int[] legacyAttrs = {
    };


   public static final int[] bubbleAttrs = {
                0x01010034, 0x010100af, 0x7f040239, 0x7f04023a, 0x7f04023b, 0x7f04023c, 0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240, 0x7f040241
    };

    public static final int[] sliderAttrs = {
                0x01010000, 0x010100da, 0x7f04019b, 0x7f04019c, 0x7f04021e
    };


    /**
     * 0x7f040085 is shared with dialogAttrs, where it is also the first entry.
     */
    public static final int[] buttonAttrs = {
                0x010100d4, 0x7f040085, 0x7f040086
    };

    public static final int[] searchAttrs = {
                0x010100d0, 0x010100f2, 0x010100f3
    };

    public static final int[] drawerAttrs = {
                0x7f040082, 0x7f04016b, 0x7f0401ab, 0x7f0401b4, 0x7f0401be
    };

    /**
     * The twelve values from 0x7f0400e4 to 0x7f0400ef are split across swipeAttrs, pagerAttrs and
     * navAttrs with no value repeated. This array takes e4, e6, e7, eb, ec and ee.
     */
    public static final int[] swipeAttrs = {
                0x7f0400e4, 0x7f0400e6, 0x7f0400e7, 0x7f0400eb, 0x7f0400ec, 0x7f0400ee
    };

    /**
     * This array takes e5, e9, ea and ef from the shared 0x7f0400e4 to 0x7f0400ef range.
     */
    public static final int[] pagerAttrs = {
                0x7f0400e5, 0x7f0400e9, 0x7f0400ea, 0x7f0400ef
    };
    /**
     * This array takes the two values left over from that range, e8 and ed. Together the three
     * arrays cover all twelve values.
     */
    public static final int[] navAttrs = {
                0x7f0400e8, 0x7f0400ed
    };




    }

}
