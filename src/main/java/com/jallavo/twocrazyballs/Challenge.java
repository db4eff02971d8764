package com.jallavo.twocrazyballs;

/**
 * A challenge is picked by a 1-based code that matches the order of descriptions.
 */
public class Challenge {

    public static String[] descriptions = {"Earn 5 points", "Earn 10 points",
                                            "Earn 10+ points 3 times in a row and something similar",
                                            "Collect a golden ball", "Collect 3 golden balls in 1 run",
                                            "Earn 15 to 20 points 2 times in a row",
                                            "Earn exactly 20 points in 1 run", "Collect exactly 5 golden balls",
                                            "Earn 20+ points and no golden balls in 1 run",
                                            "Score exactly 10 points 2 times in a row",
                                            "Earn 20+ points 3 times in a row",
                                            "Collect 5+ golden balls 3 times in a row"};

    String description;
    boolean isIncremental;
    int code;

    public Challenge(int code) {
        this.code = code;
        setDescription();
        setIncremental();
    }

    private void setIncremental() {
        // The codes marked incremental are 3, 6, 10, 11 and 12.
        if (code == 3 || code == 6 || code == 10 || code == 11 || code == 12) {
            isIncremental = true;
        } else {
            isIncremental = false;
        }
    }

    private void setDescription() {
        // Code 1 maps to index 0. A code outside 1..12 throws ArrayIndexOutOfBoundsException.
        description = descriptions[code-1];
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the progress earned by one run. It returns 0 when the condition fails or the code is
     * unknown. For the fractional cases, e.g. 1/3 for code 11, three qualifying runs add up to 1.
     */
    public float checkProgress(float score, int goldenBalls) {
        float progress = 0.0f;

        switch(code) {
            case 1:     //'Earn 5 points' challenge. Progress is either 1 or 0
                if (score >= 5)
                    progress = 1.0f;
                break;

            case 2:     //'Earn 10 points' challenge. Progress is either 1 or 0
                if (score >= 10)
                    progress = 1.0f;
                break;

            case 3:     //'Earn 10+ points 3 times in a row and similar'
                if (score >= 10)    //Progress is either 0 or some real number
                    progress = 1.0f/3.0f;
                break;

            case 4:     //'Collect a golden ball' challenge. Progress is either 1 or 0
                if (goldenBalls >= 1)
                    progress = 1.0f;
                break;

            case 5:     //'Collect 3 golden balls in 1 run'. Progress is either 1 or 0
                if (goldenBalls >= 3)
                    progress = 1.0f;
                break;

            case 6:     //'Earn 15 to 20 points 2 times in a row'
                if (score >= 15 && score <= 20) //Progress is either 0 or some real number
                    progress = 1.0f/2.0f;
                break;

            case 7:     //'Earn exactly 20 points in 1 run'. Progress is either 1 or 0
                // score is a float, so only exactly 20.0 passes. This applies to the == 10 test
                // too.
                if (score == 20)
                    progress = 1.0f;
                break;

            case 8:     //'Collect exactly 5 golden balls'. Progress is either 1 or 0
                if (goldenBalls == 5)
                    progress = 1.0f;
                break;

            case 9:     //'Earn 20+ points and no golden balls in 1 run'. Progress is either 1 or 0
                if (score >= 20 && goldenBalls == 0)
                    progress = 1.0f;
                break;

            case 10:    //'Score exactly 10 points 2 times in a row'.
                if (score == 10)    //Progress is either 0 or some real number
                    progress = 1.0f/2.0f;
                break;

            case 11:    //'Earn 20+ points 3 times in a row'
                if (score >= 20)    //Progress is either 0 or some real number
                    progress = 1.0f/3.0f;
                break;

            case 12:    //'Collect 5+ golden balls 3 times in a row'
                if (goldenBalls >= 5)   //Progress is either 0 or some real number
                    progress = 1.0f/3.0f;
                break;
        }
        return progress;
    }

}
