package com.rsa.cryptoj.cmp;

/**
 * Holds an algorithm code together with a flag.
 */
public class AlgorithmCode
{
    /**
     * Each constant's name repeats its numeric value.
     */
    public static final int ID_1 = 1;
    public static final int ID_354 = 354;

    public static final int ID_260 = 260;

    public static final int ID_261 = 261;

    public static final int ID_262 = 262;

    public static final int ID_263 = 263;

    public static final int ID_264 = 264;

    public static final int ID_265 = 265;

    public static final int ID_266 = 266;

    public static final int ID_267 = 267;


    /**
     * Both fields are final, so an instance never changes after construction.
     */
    private final int code;
    private final boolean flag;

    /**
     * Construct AlgorithmCode object that holds an algorithm information.
     *
     * @param code the algorithm code.
     * @param flag the flag stored with the code.
     */
    public AlgorithmCode(int code, boolean flag) {
        this.code = code;
        this.flag = flag;
    }

    /**
    * Retrieve the algorithm code.
    *
    * @return the algorithm code.
    */
    public int getCode() {
        return code;
    }

    /**
    * Check if this algorithm code object is flagged.
    *
    * @return true if the algorithm is flagged,
    *   otherwise false.
    */
    public boolean isFlagged() {
        return this.flag;
    }
}
