/*
 * Lists the top-list sources, each with a display name and a website host. As an @Serializable
 * enum without SerialName overrides, it is encoded by constant name rather than displayName, so
 * renaming a constant changes the serialized values. fromDisplayName scans entries in declaration
 * order for an exact, case-sensitive match and returns null when none matches.
 */
package com.garrelia.core.home

import kotlinx.serialization.Serializable

@Serializable
enum class TopListSource(val displayName: String, val website: String) {
    newYorkTimes("The New York Times", "nytimes.com"),
    globeAndMail("The Globe and Mail", "theglobeandmail.com"),
    appleBooks("Apple Books", "books.apple.com"),
    /**
     * Display names keep their native script, so fromDisplayName needs these exact characters.
     */
    douban("豆瓣读书", "book.douban.com"),
    openLibrary("Open Library", "openlibrary.org"),
    goodreads("Goodreads", "goodreads.com"),
    guardian("The Guardian", "theguardian.com"),
    lrb("London Review of Books", "lrb.co.uk"),
    yes24("YES24", "yes24.com"),
    hebban("Hebban", "hebban.nl"),
    lovelyBooks("LovelyBooks", "lovelybooks.de"),
    perlentaucher("Perlentaucher", "perlentaucher.de"),
    queLeer("Qué Leer", "que-leer.com"),
    johannesburgReview("The Johannesburg Review of Books", "johannesburgreviewofbooks.com"),
    brittlePaper("Brittle Paper", "brittlepaper.com"),
    chytomo("Chytomo", "chytomo.com"),
    literaryHub("Literary Hub", "lithub.com"),
    nprBooks("NPR Books", "npr.org"),
    bookBang("Book Bang", "bookbang.jp"),
    honHikidashi("本のひきだし", "hon-hikidashi.jp"),
    readmoo("閱讀最前線", "news.readmoo.com"),
    kingstone("金石堂", "kingstone.com.tw"),
    hkReviewOfBooks("Hong Kong Review of Books", "hkrbooks.com"),
    singaporeReview("Singapore Review of Books", "singaporereviewofbooks.org"),
    theHindu("The Hindu", "thehindu.com"),
    hindustanTimes("Hindustan Times", "hindustantimes.com"),
    leMonde("Le Monde des Livres", "lemonde.fr"),
    franceinfo("franceinfo Culture", "francetvinfo.fr"),
    ilLibraio("ilLibraio", "illibraio.it"),
    ilPost("Il Post", "ilpost.it"),
    boktugg("Boktugg", "boktugg.se"),
    bok365("Bok365", "bok365.no"),
    bogvaegten("Bogvægten", "bogvaegten.dk"),
    kirjavinkit("Kirjavinkit", "kirjavinkit.fi"),
    lubimyczytac("Lubimyczytać", "lubimyczytac.pl"),
    deusMeLivro("Deus Me Livro", "deusmelivro.com"),
    quatroCincoUm("Quatro Cinco Um", "quatrocincoum.com.br"),
    rascunho("Rascunho", "rascunho.com.br"),
    drBooks("D&R", "dr.com.tr"),
    kitapHaber("Kitap Haber", "kitaphaber.com.tr"),
    anagnostis("Ο Αναγνώστης", "oanagnostis.gr"),
    kosmas("Kosmas", "kosmas.cz"),
    nautilus("Új Nautilus", "ujnautilus.info"),
    bookhub("Bookhub", "bookhub.ro"),
    tzomet("צומת ספרים", "booknet.co.il"),
    timesOfIsrael("The Times of Israel", "timesofisrael.com"),
    bookscape("Bookscape", "bookscape.co"),
    salmonBooks("Salmon Books", "salmonbooks.net"),
    tiki("Tiki", "tiki.vn"),
    vanvn("Hội Nhà văn Việt Nam", "vanvn.vn"),
    mojok("Mojok", "mojok.co"),
    basabasi("Basabasi", "basabasi.co"),
    eksentrika("Eksentrika", "eksentrika.com"),
    nationalBookStore("National Book Store", "nationalbookstore.com"),
    gmaNews("GMA News", "gmanetwork.com"),
    weread("微信读书", "weread.qq.com"),
    aladin("알라딘", "aladin.co.kr"),
    zenda("Zenda", "zendalibros.com"),
    letrasLibres("Letras Libres", "letraslibres.com"),
    litnet("LitNet", "litnet.co.za"),
    africanBookAddict("African Book Addict!", "africanbookaddict.com"),
    /**
     * New constants go before the semicolon; their position sets ordinal and entries order.
     */
    magunga("Magunga Bookstore", "magunga.com"),
    ;

    companion object {
        /**
         * All display names here differ, so at most one constant matches; a duplicate placed after
         * an existing one would never be returned.
         */
        fun fromDisplayName(name: String): TopListSource? = entries.find { it.displayName == name }
    }
}
