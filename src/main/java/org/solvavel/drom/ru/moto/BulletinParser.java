/*
 * Turns a jsoup search results page of motorcycle listings into an array of MotoBulletin items and
 * records the address of the next page. parse hands the work to parseBulletins, which walks table
 * rows and notification plates in page order. Rows holding bundle cells go to parseBlocks, notices
 * become separator items, and ordinary rows are read cell by cell. Both methods append to the same
 * list, so bundle items keep the position of their row. The inherited nextPageUrl is overwritten
 * on every call and is set to null when no further page is wanted.
 */
package org.solvavel.drom.ru.moto;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.DocumentParser;
import org.solvavel.drom.ru.StoredItem;

public class BulletinParser extends DocumentParser {
    /**
     * Разбираем объекты-связки 
     */
    private void parseBlocks(org.jsoup.select.Elements cell, List list) {
        int size = cell.size();
        for (int i = 0; i < size; ++i) {
            org.jsoup.select.Elements blocks = cell.get(i).select("div.bulletinBlock");
            int count = blocks.size();
            for (int j = 0; j < count; ++j) {
                MotoBulletin item = new MotoBulletin();
                Element div = blocks.get(j);
                { // находим описание картинки
                    org.jsoup.select.Elements img = div.select("div.image img");
                    if (img.size() > 0) {
                        // Uses the data-echo attribute only when the image has class lazyLoad and
                        // also carries that attribute; otherwise src is used.
                        if (img.get(0).hasClass("lazyLoad") && img.get(0).hasAttr("data-echo"))
                            item.setThumbnail(img.get(0).attr("data-echo"));
                        else
                            item.setThumbnail(img.get(0).attr("src"));
                    }
                }
                
                { // разбираем текстовое описание
                    // Only the first match of each selector is read; a missing element leaves that
                    // field unset instead of failing.
                    org.jsoup.select.Elements a = div.select("div.title a");
                    if (a.size() > 0) {
                        item.setUrl(a.get(0).attr("href"));
                        item.setName(a.get(0).text());
                    }
                    org.jsoup.select.Elements price = div.select("td.price");
                    if (price.size() > 0) {
                       item.setPrice(price.get(0).text());
                    }
                    org.jsoup.select.Elements content = div.select("div.annotation");
                    if (content.size() > 0) {
                        item.setAnnotation(content.get(0).text());
                    }
                    org.jsoup.select.Elements span = div.select("div.city");
                    if (span.size() > 0) {
                       item.setCity(span.get(0).text());
                    }
                }
                // связки всегда помечаем закрепленными
                item.setPinned(true);
                // A block is kept only when a title link set its url, so a block whose getUrl
                // stays null is dropped.
                if (item.getUrl() != null)
                    list.add(item);
            }
        }
    }
    @Override
    public StoredItem[] parse(Document m, Criteria filter) {
        return parseBulletins(m, filter);
    }
    /**
     * Разбираем список объявлений. Извлекает с
     * искомой страницы ссылку на следующую страницу с результатами поиска.
     * 
     * @return массив распознанных объявлений
     */
    public MotoBulletin[] parseBulletins(Document m, Criteria q) {
        // Throws ClassCastException for criteria other than MotoCriteria; query is used only to
        // get the host for the next page link.
        MotoCriteria query = (MotoCriteria) q;
        // The zero-length array only gives toArray its element type; toArray then allocates an
        // array of the list's size.
        MotoBulletin[] ret = new MotoBulletin[0];
        List result = new ArrayList();

        // обходим строки таблицы объявлений и плашки уведомлений
        for (Element row : m.select("td#bulletins tbody > tr, div.notificationPlate")) {
            // ищем ячейки со связками объявлений
            org.jsoup.select.Elements cell = row.select("td.blocksCell");
            // пытаемся распознать тип строки таблицы
            if (cell.size() > 0) {
                // особо обрабатываем объекты-связки
                parseBlocks(cell, result);
                // Skips the single-listing handling below, because a bundle row has no imageCell
                // layout to read.
                continue;
            } else if (row.hasClass("notificationPlate")) {
                // плашка уведомления
                MotoBulletin bb = new MotoBulletin();
                // Notices become separator items that carry only their text as the name, with no
                // url.
                bb.separator = true;
                bb.setName(row.text());
                result.add(bb);
                continue;
            } else { 
                // A row with a delivery status link becomes a separator only when it has no
                // descriptionCell; in both cases the row is not parsed as a listing.
                cell = row.select("a#statusdelivery");
                if (cell.size() > 0)  {
                    // добавляем, только если в строке нет описания
                    if (row.select("td.descriptionCell").size() == 0) {
                        MotoBulletin bb = new MotoBulletin();
                        bb.separator = true;
                        bb.setName(cell.get(0).text());
                        result.add(bb);
                    }
                    continue;
                }
            }
            // Rows that reach this point without an imageCell are skipped.
            if (row.select("td.imageCell").size() < 1)
                continue;
            // обычное объявление, обрабатываем по ячейкам
            cell = row.select("td");
            if (cell.size() < 1)
                continue;
            // переходим по ячейкам с данными
            int size = cell.size();
            MotoBulletin item = new MotoBulletin();
            // спец.-опции показа
            if (cell.select("a.up.active").size() > 0)
                item.setUpped(true);
            if (cell.select("span.stick").size() > 0)
                item.setPinned(true);
            // Cells are mapped by position: 0 is the image, 1 holds title, price and annotation, 2
            // holds date and city; any later cells are ignored.
            for (int i = 0; i < size; ++i) {
                Element td = cell.get(i);
                switch (i) {
                case 0: // картинка
                {
                    org.jsoup.select.Elements img = td.select("img");
                    if (img.size() > 0){
                        if (img.get(0).hasClass("lazyLoad") && img.get(0).hasAttr("data-echo"))
                            item.setThumbnail(img.get(0).attr("data-echo"));
                        else
                            item.setThumbnail(img.get(0).attr("src"));
                    }
                    break;
                }
                case 1:// основная информация
                {
                    org.jsoup.select.Elements a = td.select("a.bulletinLink");
                    if (a.size() > 0) {
                        item.setUrl(a.get(0).attr("href"));
                        item.setName(a.get(0).text());
                    }
                    org.jsoup.select.Elements price = td.select("div.finalPrice, span.finalPrice");
                    if (price.size() > 0) {
                        item.setPrice(price.get(0).text());
                        // If the price element has both bestOffer and fixedPrice or regular, the
                        // later check wins and the type ends up as 2.
                        if (price.get(0).hasClass("bestOffer"))
                            item.setAuctionType(1);
                        if (price.get(0).hasClass("fixedPrice") || price.get(0).hasClass("regular"))
                            item.setAuctionType(2);
                    }
                    price = td.select("span.price.current");
                    if (price.size() > 0) {
                        String text = price.get(0).text();
                        // Adds a rouble suffix when the text lacks the letter р, so 15 000 becomes
                        // 15 000 р. while text already containing р is left as it is.
                        if (!text.contains("р"))
                            text += " р.";
                        item.setCurrentPrice(text);
                    }
                    org.jsoup.select.Elements content = td.select("div.annotation");
                    if (content.size() > 0) {
                        item.setAnnotation(content.get(0).text());
                    }
                    break;
                }
                case 2: // дата размещения
                {
                    String text = td.ownText();
                    // Falls back to an empty string so the date is never set to null.
                    if (text == null)
                        text = "";
                    item.setDate(text);
                    org.jsoup.select.Elements span = td.select("div.city, span.city");
                    if (span.size() > 0)
                        item.setCity(span.get(0).text());
                    break;
                }
                }
            }
            // Unlike bundle blocks, the item is added even when no url was found.
            result.add(item);
        }
        // пытаемся найти ссылку на следующую страницу
        org.jsoup.select.Elements nextLinks = m.select("div.pager a.nextpage");
        // A next page is recorded only when the pager shows a nextpage link and the inherited
        // position is below 2000.
        if (nextLinks.size() > 0 && position < 2000) {
            try {
                URI host = new URI (query.getQuery());
                // The href is appended directly after the scheme and the host taken from the query
                // URI, so it must be a path that starts with a slash.
                nextPageUrl = "http://" + host.getHost() + nextLinks.get(0).attr("href");
            } catch (URISyntaxException e) {
                // A query that is not a valid URI stops paging instead of failing the parse.
                nextPageUrl = null;
            }
        } else
            nextPageUrl = null;

        // возвращаем список
        return (MotoBulletin[]) result.toArray(ret);
    }
}
