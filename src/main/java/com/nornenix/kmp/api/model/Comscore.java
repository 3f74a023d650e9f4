/*
 * Immutable pair of the c2 value and secret code for Comscore analytics, set once in the
 * constructor with getters only; toString prints both values in a bracketed form.
 */
package com.nornenix.kmp.api.model;

public class Comscore
{
    private String mC2;
    private String mSecretCode;

    public Comscore(String c2, String secretCode)
    {
        mC2 = c2;
        mSecretCode = secretCode;
    }

    public String getC2()
    {
        return mC2;
    }

    public String getSecretCode()
    {
        return mSecretCode;
    }
    
    @Override
    public String toString()
    {
        String result = "COMSCORE: [c2: " + getC2() + ", secret_code: " + getSecretCode() + "]";
        
        return result;
    }
}
