/*
 * Pairs a display name with a data string; toString returns only the name, so anything rendered
 * through toString shows the name while getData returns the paired value.
 */
package kr.co.tordevex.myphonecctv;

public class SpinnerMyData
{
    private String szName;
    private String szData;

    public SpinnerMyData()
    {
        szName= "";
        szData= "";
    }

    public SpinnerMyData(String _szName, String _szData)
    {
        szName= _szName; szData= _szData;
    }

    public String getData(){ return szData; }

    @Override
    public String toString()
    {
        return szName;
    }
};
