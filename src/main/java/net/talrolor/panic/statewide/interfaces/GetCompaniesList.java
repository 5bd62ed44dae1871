/*
 * Callback receiving either a list of CompaniesModel objects or a plain list of strings.
 */
package net.talrolor.panic.statewide.interfaces;

import java.util.ArrayList;

import net.talrolor.panic.statewide.beanclass.CompaniesModel;

public interface GetCompaniesList
{
    void processCompaniesList(ArrayList<CompaniesModel> companiesArrayList);

    void processList(ArrayList<String> mStringArrayList);
}
