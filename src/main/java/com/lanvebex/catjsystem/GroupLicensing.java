package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsylm.CATLMException;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

import java.util.StringTokenizer;

/**
 * The groups each licensed product is granted to, kept in the setting class
 * "Licence.AdminSettings" of the current session's environment: one value per product name, the
 * group IDs separated by ';'.
 */
public class GroupLicensing
{
    public GroupLicensing()
    {
        _setting = new CATSetting(CATSession.getCurrentSession().getEnv(), true);
    }

    /**
     * The group IDs the product is granted to; none when it has no value.
     */
    public String[] getGroups(String product) throws CATLMException
    {
        try
        {
            StringTokenizer st = new StringTokenizer(_setting.getString(SETTING, product, ""), SEPARATOR);
            String[] groups = new String[st.countTokens()];
            for (int i = 0; i < groups.length; i++)
                groups[i] = st.nextToken();
            return groups;
        }
        catch (CATSettingException e)
        {
            throw new CATLMException(e.getMessage());
        }
    }

    /**
     * Grants the product to these groups only, and saves the setting class.
     */
    public void setLicense(String product, String[] groups) throws CATLMException
    {
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < groups.length; i++)
        {
            if (i > 0)
                value.append(SEPARATOR);
            value.append(groups[i]);
        }
        try
        {
            _setting.setString(SETTING, product, value.toString(), 0);
            _setting.saveRepo(SETTING);
        }
        catch (CATSettingException e)
        {
            throw new CATLMException(e.getMessage());
        }
    }

    private CATSetting _setting;

    private static final String SETTING = "Licence.AdminSettings";
    private static final String SEPARATOR = ";";
}
