package com.example.mymod.codex.client.tome;

import com.example.mymod.codex.CodexCategory;

/**
 * Where in the book we are: the kind of page, the entry it shows, a spread or page index and the
 * archive category.
 */
record Route(Kind kind, String entryId, int index, CodexCategory category) {

    /**
     * A record pairs a kind with entryId, index and category, and each kind reads only the fields
     * that apply to it.
     */
    enum Kind { HOME, SHELF, ENTRY, CONCEPT_SHELF, CONCEPT, APPEARANCE, REFORGE, TITLES, LEGENDS, LEGEND }

    /**
     * Routes without a category of their own carry WEAPON as a filler; tab() reads the category
     * only for SHELF and ENTRY.
     */
    static Route home()                    { return new Route(Kind.HOME, "", 0, CodexCategory.WEAPON); }
    static Route shelf(CodexCategory cat)  { return new Route(Kind.SHELF, "", 0, cat); }
    static Route entry(String id, CodexCategory back, int spread) {
        // The archive category is stored so that the entry files under its shelf's tab and can go
        // back to it; the spread goes into index.
        return new Route(Kind.ENTRY, id, spread, back);
    }
    /** The Concepts shelf. */
    static Route conceptShelf()            { return new Route(Kind.CONCEPT_SHELF, "", 0, CodexCategory.WEAPON); }
    /** One concept. */
    static Route concept(String id)        { return new Route(Kind.CONCEPT, id, 0, CodexCategory.WEAPON); }
    /** The appearance page. */
    static Route appearance(String track) { return new Route(Kind.APPEARANCE, track, 0, CodexCategory.WEAPON); }
    /**
     * Shares the APPEARANCE tab, so the rail lights the appearance ribbon while a reforge page is
     * open.
     */
    static Route reforge(String track)        { return new Route(Kind.REFORGE, track, 0, CodexCategory.WEAPON); }
    /** The titles page. */
    static Route titles()                     { return new Route(Kind.TITLES, "", 0, CodexCategory.WEAPON); }
    /** One leaf of the legend line. */
    static Route legends(int page)            { return new Route(Kind.LEGENDS, "", page, CodexCategory.WEAPON); }
    /** One legend, at the given spread. */
    static Route legend(String id, int spread) { return new Route(Kind.LEGEND, id, spread, CodexCategory.WEAPON); }

    /** The rail tab this route files under, so navigation lights the right ribbon. */
    Tab tab() {
        // Both switches cover every constant with no default case, so adding a Kind or a
        // CodexCategory fails to compile until it is mapped here.
        return switch (kind) {
            case HOME -> Tab.HOME;
            case SHELF, ENTRY -> switch (category) {
                case WEAPON -> Tab.WEAPON;
                case EQUIPMENT -> Tab.EQUIPMENT;
                case ITEM -> Tab.ITEM;
            };
            case CONCEPT_SHELF, CONCEPT -> Tab.CONCEPT;
            case APPEARANCE, REFORGE -> Tab.APPEARANCE;
            case TITLES -> Tab.TITLES;
            case LEGENDS, LEGEND -> Tab.LEGENDS;
        };
    }

    /**
     * The rail tabs, each with the chapter it belongs to and the translation key of its label.
     * Shelves and entries file under the tab of their archive category.
     */
    enum Tab {
        HOME(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.tome.tab.home"),
        WEAPON(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.weapon.label"),
        EQUIPMENT(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.equipment.label"),
        ITEM(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.item.label"),
        LEGENDS(TomeInk.Chapter.LEGEND, "codex.fantasyweapons.tome.tab.legends"),
        CONCEPT(TomeInk.Chapter.CONCEPT, "codex.fantasyweapons.tome.tab.concept"),
        APPEARANCE(TomeInk.Chapter.APPEARANCE, "codex.fantasyweapons.tome.tab.appearance"),
        TITLES(TomeInk.Chapter.TITLE, "codex.fantasyweapons.tome.tab.titles");

        final TomeInk.Chapter chapter;
        final String labelKey;

        Tab(TomeInk.Chapter chapter, String labelKey) {
            this.chapter = chapter;
            this.labelKey = labelKey;
        }

        /**
         * Each tab opens at its first page. Appearance opens with an empty track, and the legends
         * tab opens at leaf 0.
         */
        Route route() {
            return switch (this) {
                case HOME -> Route.home();
                case WEAPON -> Route.shelf(CodexCategory.WEAPON);
                case EQUIPMENT -> Route.shelf(CodexCategory.EQUIPMENT);
                case ITEM -> Route.shelf(CodexCategory.ITEM);
                case CONCEPT -> Route.conceptShelf();
                case APPEARANCE -> Route.appearance("");
                case TITLES -> Route.titles();
                case LEGENDS -> Route.legends(0);
            };
        }
    }
    /**
     * The chapter comes from the tab, so colour follows navigation: an entry takes the ink of its
     * category's tab.
     */
    TomeInk.Chapter chapter() { return tab().chapter; }
}
