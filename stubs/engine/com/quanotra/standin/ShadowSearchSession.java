/*
 * Stand-in for the native engine (libEML): SearchSession. Holds the search origin it was made with;
 * the searches made under it take the origin then.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(SearchSession.class)
public class ShadowSearchSession
{
    private GeographicCoord mOrigin;

    static SearchSession create(GeographicCoord origin)
    {
        SearchSession session = ShadowEngine.create(SearchSession.class);
        ((ShadowSearchSession) Shadow.extract(session)).mOrigin = origin == null ? null : origin.clone();
        return session;
    }

    static GeographicCoord originOf(SearchSession session)
    {
        return ((ShadowSearchSession) Shadow.extract(session)).mOrigin;
    }

    @Implementation
    protected boolean getSearchOrigin(GeographicCoord position)
    {
        return ShadowSearchResult.copy(mOrigin, position);
    }
}
