/*
 * Supplies SearchTask with the current service's scan search URL as its sid and the fixed search
 * version "3", and adds a result type carrying title, subtitle, URL, date and an optional
 * identifier and category.
 */
package com.velsavan.app.texasjasmine;

//Utility class used to fetch search result
public class SearchResultItem extends SearchTask {
    public SearchResultItem(final String query, final SearchActivity activity) {
        super(query, activity);
    }

    @Override
    public String getSid() {
        return activity.currentService.searchScansUrl;
    }

    //identifier of search version
    @Override
    public String getSearchVersion() {
        return "3";
    }

    static class DetailedSearchResult extends SearchTask.SearchResult {
        String title;
        String subtitle;
        String url;
        String date;
        String identifier;
        String category;

        /**
         * The value argument is kept as url, while the superclass receives the fixed text "N/A" in
         * its place.
         */
        public DetailedSearchResult(String name, String hidden, String eid, String value, String title, String subtitle, String date) {
            super(name, hidden, eid, "N/A");
            this.title = title;
            this.subtitle = subtitle;
            this.url = value;
            this.date = date;
        }

        /**
         * Adds identifier and category on top of the seven-argument constructor.
         */
        public DetailedSearchResult(String id, String name, String hidden, String eid, String value, String title, String subtitle, String category, String date) {
            this(name, hidden, eid, value, title, subtitle, date);
            this.identifier = id;
            this.category = category;
        }
    }
}
