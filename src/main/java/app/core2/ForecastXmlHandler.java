/*
 * Turns SAX events from one XML document into fields, forecast entries and timestamps on the
 * AppSession given to the constructor. For each feed layout, a start event decides whether an
 * element's text is wanted by setting report.currentText to an empty string. characters then
 * appends to that text, and the matching end event stores it under a key and sets currentText back
 * to null. Forecast layouts build Dictionary entries in report.forecasts, while conditions layouts
 * go through report.addField and AppSession helpers. currentKey, sectionName, inSection and index
 * carry context from event to event, so one handler holds the state of a single document.
 */
package app.core2;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import feed.FeedTypeResolver;
import plist.Dictionary;

/**
 * SAX handler that fills a AppSession report. If report.url equals forecastUrl it reads the
 * forecast feed; otherwise it reads a conditions feed. MainApplication.resortCode picks
 * the branch again on every event, so it must stay the same for the whole document.
 */
public final class ForecastXmlHandler extends DefaultHandler {
   /**
    * Context key whose meaning depends on the layout: the station ID in conditions layout 4, the
    * area element name in 11 and 13, the series label in the default forecast, or the element type
    * in forecast codes 7 and 19.
    */
   public String currentKey = null;
   public final AppSession report;
   /**
    * Name of the enclosing group element: base, top, lifts or runs in layout 9, and MountainAreas
    * in 11 and 13. The group's own closing tag clears it in endElement.
    */
   public String sectionName = null;
   /**
    * True while inside the forecast part being read: the first time-layout in the default layout,
    * the conditions element for codes 5, 6 and 13, or the area matching forecastArea for codes 7
    * and 19.
    */
   public boolean inSection = false;
   /**
    * In the default layout, the position in report.forecasts that the next series value goes to;
    * for codes 7 and 19, the index attribute of the current forecast-period.
    */
   public int index = 0;

   public ForecastXmlHandler(AppSession report) {
      this.report = report;
   }

   @Override
   public final void characters(char[] ch, int start, int length) {
      // Text is gathered only after a start event has opted in by making currentText non-null.
      // Appending is needed because SAX may deliver one element's text in several chunks.
      if (this.report.currentText != null) {
         this.report.currentText += String.valueOf(ch, start, length);
      }
   }

   @Override
   public final void endElement(String uri, String name, String tag) throws SAXException {
      // The group's own end tag only closes the group. Returning here skips both field storage and
      // the currentText reset below.
      if (name.equals(this.sectionName)) {
         this.sectionName = null;
         return;
      }

      if (this.report.url.equals(this.report.forecastUrl)) {
         switch(MainApplication.resortCode) {
         case 5:
         case 6:
         case 13:
            this.endElement5(name);
            break;
         case 7:
         case 19:
            this.endElement19(name);
            break;
         default:
            this.endElementDefault(name);
            break;
         }
      } else if (this.report.currentText != null || name.equals(this.currentKey)) {
         switch(FeedTypeResolver.resolve(MainApplication.resortCode)) {
         case 1:
         case 10:
            this.report.addField(this.report.currentText, name);
            this.currentKey = null;
            break;
         case 4:
            // This variant stores every field under its tag name, with newlines removed from the
            // text.
            if (this.report.url.contains("snowreport12.xml")) {
               this.report.addField(this.report.currentText.replace("\n", ""), name);
            } else if (name.equals("StationID")) {
               this.currentKey = this.report.currentText;
            } else if (this.currentKey != null) {
               if (name.equals("ReadingDate")) {
                  // Only the first ReadingDate is kept as the update time.
                  if (!this.report.updated.map.containsKey("value")) {
                     this.report.updated.put(this.report.currentText, "value");
                  }
               } else {
                  String key = name + "_" + this.currentKey;
                  this.report.addField(this.report.currentText, key);
               }
            }
            break;
         case 5:
            this.report.addField(this.report.currentText, name);
            break;
         case 7:
            if (name.equals("todayWeatherIcon")) {
               String text = this.report.currentText;
               // The icon key is the file name without its extension, lowercased, with hyphens
               // turned into underscores: a path ending in /Partly-Cloudy.png gives partly_cloudy.
               String iconKey = text.substring(text.lastIndexOf("/") + 1, this.report.currentText.lastIndexOf(".")).toLowerCase().replace("-", "_");
               this.report.addField(iconKey, name);
            } else {
               this.report.addField(this.report.currentText, name);
            }
            break;
         case 8:
            this.report.addField(this.report.currentText, name);
            break;
         case 9:
            if (name.equals("lastupdated")) {
               this.report.updated.put(this.report.currentText, "value");
            } else {
               String key;
               // Inside a group the key gets the group as a prefix, so depth closing within base
               // is stored as base_depth.
               if (this.sectionName != null) {
                  StringBuilder sb = new StringBuilder();
                  sb.append(this.sectionName);
                  sb.append("_");
                  sb.append(name);
                  key = sb.toString();
               } else {
                  key = name;
               }

               this.report.addField(this.report.currentText, key);
            }
            break;
         case 11:
         case 13:
            // Closing the area element ends its scope. Fields inside the area are keyed like
            // Summit_Temperature, while fields outside it keep their tag name.
            if (name.equals(this.currentKey)) {
               this.currentKey = null;
            } else if (name.equals("FeedSavedTime")) {
               this.report.updated.put(this.report.currentText, "value");
            } else if (this.currentKey != null) {
               String text = this.report.currentText;
               this.report.addField(text, this.currentKey + "_" + name);
            } else {
               this.report.addField(this.report.currentText, name);
            }
            break;
         case 14:
            // Offline, every gathered field is stored by its tag. Online, only the updated text is
            // kept, because location data arrives through attributes in startElement.
            if (MainApplication.storage.offlineMode) {
               this.report.addField(this.report.currentText, name);
            } else if (name.equals("updated")) {
               this.report.updated.put(this.report.currentText, "value");
            }
            break;
         case 15:
            if (name.equals("updated")) {
               // This layout records the updated text in report.status rather than in
               // report.updated.
               this.report.status.put(this.report.currentText, "value");
            }
            break;
         case 19:
            this.report.addField(this.report.currentText, name);
            break;
         case 20:
            if (name.equals("updated")) {
               this.report.updated.put(this.report.currentText, "value");
            } else if (name.equals("comment")) {
               this.report.addField(this.report.currentText, name);
            }
            break;
         case 23:
         case 24:
            if (name.equals("updated")) {
               this.report.updated.put(this.report.currentText, "value");
            }
            break;
         case 26:
            this.report.addField(this.report.currentText, name);
            break;
         default:
            break;
         }
      }

      // Clearing here stops characters from gathering text until a later start event opts in
      // again.
      this.report.currentText = null;
   }

   /**
    * Reads the default forecast layout in passes over its series. Each start-valid-time in the
    * first time-layout creates one forecast holding its time. A name element whose text is Daily
    * Maximum Temperature, Daily Minimum Temperature or Conditions Icons then sets currentKey. Each
    * later end element writes into forecasts[index] and advances index, storing max or min for
    * value and iconURL for icon-link. With 7 forecasts, the seventh write sets index to 7, which
    * clears the key, so any extra values are ignored.
    */
   private void endElementDefault(String name) {
      if (name.equals("creation-date")) {
         this.report.header.put(this.report.currentText, "value");
      } else if (name.equals("time-layout")) {
         this.inSection = false;
      } else if (this.inSection && name.equals("start-valid-time")) {
         // A date that fails to parse still yields a forecast, just without a time key.
         Date date = DateParser.parse(this.report.currentText);
         Dictionary forecast = this.report.currentForecast = new Dictionary();
         this.report.forecasts.add(forecast);
         if (date != null) {
            this.report.currentForecast.put(date, "time");
         }
      } else {
         String text = this.report.currentText;
         if (text != null && (text.equals("Daily Maximum Temperature") || this.report.currentText.equals("Daily Minimum Temperature") || this.report.currentText.equals("Conditions Icons"))) {
            this.currentKey = this.report.currentText;
         } else if (this.currentKey != null) {
            Dictionary forecast = (Dictionary) this.report.forecasts.get(this.index++);
            if (name.equals("value")) {
               if (this.currentKey.equals("Daily Maximum Temperature")) {
                  forecast.put(this.report.currentText, "max");
               } else if (this.currentKey.equals("Daily Minimum Temperature")) {
                  forecast.put(this.report.currentText, "min");
               }
            } else if (name.equals("icon-link")) {
               // The older icon path prefix is rewritten to the newer https location before the
               // URL is stored.
               if (this.report.currentText.startsWith("http://www.nws.noaa.gov/weather/images/fcicons/")) {
                  this.report.currentText = this.report.currentText.replace("http://www.nws.noaa.gov/weather/images/fcicons/", "https://www.nws.noaa.gov/images/wtf/");
               }

               forecast.put(this.report.currentText, "iconURL");
            }

            if (this.index == this.report.forecasts.items.size()) {
               this.currentKey = null;
            }
         }
      }

   }

   /**
    * Handles codes 5, 6 and 13. Fields inside conditions are stored by tag name. Each forecast
    * accepted by handle5 collects min, max, summary, dayName and iconURL until its closing tag
    * appends it to report.forecasts and clears currentForecast. Children of days that handle5
    * skipped find currentForecast null and are ignored.
    */
   private void endElement5(String name) {
      if (name.equals("create_time")) {
         this.report.header.put(this.report.currentText, "value");
      } else if (name.equals("conditions")) {
         this.inSection = false;
      } else if (this.inSection) {
         this.report.addField(this.report.currentText, name);
      } else if (this.report.currentForecast != null) {
         if (name.equals("forecast")) {
            this.report.forecasts.add(this.report.currentForecast);
            this.report.currentForecast = null;
         } else if (this.report.currentText != null) {
            if (name.equals("temp_min_c")) {
               this.report.currentForecast.put(this.report.currentText, "min");
            } else if (name.equals("temp_max_c")) {
               this.report.currentForecast.put(this.report.currentText, "max");
            } else if (name.equals("precis")) {
               this.report.currentForecast.put(this.report.currentText, "summary");
            } else if (name.equals("day_name")) {
               this.report.currentForecast.put(this.report.currentText, "dayName");
            } else if (name.equals("icon")) {
               String path;
               if (MainApplication.resortCode == 13) {
                  path = "https://www.resort-two.example/Portals/_default/Skins/ResortTwo/dist/icons/blue/" + this.report.currentText + ".png";
               } else {
                  path = "https://www.resort-three.example/Portals/_default/Skins/ResortThree/dist/icons/blue/" + this.report.currentText + ".png";
               }

               this.report.currentForecast.put(path, "iconURL");
            }
         }
      }

   }

   /**
    * Handles codes 7 and 19, and acts only inside the matching area. Closing forecast-period
    * appends the current forecast. Closing element applies the type saved in currentKey, and
    * closing text makes the gathered precis text the summary.
    */
   private void endElement19(String name) throws SAXException {
      if (this.inSection) {
         if (name.equals("forecast-period")) {
            this.report.forecasts.add(this.report.currentForecast);
            // Once the period whose index is dayLimit - 1 has been appended, the parse is aborted
            // with the __DataDone marker, so later periods are never read; with dayLimit 5 this
            // happens after index 4.
            if (this.index == this.report.dayLimit - 1) {
               throw new SAXException("__DataDone");
            }
         }

         if (this.report.currentText != null) {
            if (name.equals("element") && this.currentKey != null) {
               if (this.currentKey.startsWith("forecast_icon_code")) {
                  String text = this.report.currentText;
                  // A non-numeric code stays 0 and fails the range check below.
                  int code = 0;
                  try {
                     code = Integer.parseInt(text);
                  } catch (Exception e) {
                  }

                  // Codes are 1-based: code 3 selects iconNames[2]. The result is stored in
                  // forecastIcons at the period's index, but only when that slot exists.
                  if (code >= 1 && code <= AppSession.iconNames.length && this.index >= 0 && this.index < this.report.forecastIcons.length) {
                     this.report.forecastIcons[this.index] = MainApplication.getDrawableByName(AppSession.iconNames[code - 1]);
                  }
               } else if (this.currentKey.startsWith("air_temperature_minimum")) {
                  this.report.currentForecast.put(this.report.currentText, "min");
               } else if (this.currentKey.startsWith("air_temperature_maximum")) {
                  this.report.currentForecast.put(this.report.currentText, "max");
               }
            } else if (name.equals("text")) {
               this.report.currentForecast.put(this.report.currentText, "summary");
            }
         }

         // Cleared after every end element in the area, so a saved type applies only to the
         // element that set it.
         this.currentKey = null;
      }

   }

   @Override
   public final void startElement(String uri, String name, String tag, Attributes attributes) throws SAXException {
      // The formatter is shared through the report; code 24 re-applies the forecastDateFormat
      // pattern on each event before parsing.
      SimpleDateFormat dateFormat = this.report.dateFormat;
      if (this.report.url.equals(this.report.forecastUrl)) {
         switch(MainApplication.resortCode) {
         case 5:
         case 6:
         case 13:
            this.handle5(name, attributes);
            break;
         case 7:
         case 19:
            this.handle19(name, attributes);
            break;
         case 24:
            // Each event element carries a complete forecast in its attributes, so it is appended
            // right away rather than at its end tag.
            if (name.equals("event")) {
               this.report.currentForecast = new Dictionary();

               try {
                  dateFormat.applyPattern(this.report.settings.getString("forecastDateFormat"));
                  Date date = dateFormat.parse(attributes.getValue("datetime"));
                  if (date != null) {
                     this.report.currentForecast.put(date, "time");
                     // The datetime of the first event, read while the list is still empty,
                     // becomes the header value.
                     if (this.report.forecasts.items.size() == 0) {
                        this.report.header.put(attributes.getValue("datetime"), "value");
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               this.report.currentForecast.put(attributes.getValue("phrase"), "summary");
               this.report.currentForecast.put(attributes.getValue("temperature_min"), "min");
               this.report.currentForecast.put(attributes.getValue("temperature_max"), "max");
               String iconUrl = "https://www.resort-one.example/downloads/weather/" + attributes.getValue("symbol") + ".gif";
               this.report.currentForecast.put(iconUrl, "iconURL");
               this.report.forecasts.add(this.report.currentForecast);
            }
            break;
         default:
            this.handleDefault(name, attributes);
            break;
         }
      } else {
         switch(FeedTypeResolver.resolve(MainApplication.resortCode)) {
         case 1:
         case 10:
            // Only iso_timestamp gathers text here; all other tags go to AppSession.handleTag.
            if (name.equals("iso_timestamp")) {
               this.report.currentText = "";
            } else {
               AppSession.handleTag(this.report, name);
            }
            break;
         case 4:
            // Outside snowreport12.xml, only these four tags gather text and the rest of the
            // document is skipped.
            if (this.report.url.contains("snowreport12.xml")) {
               AppSession.handleTag(this.report, name);
            } else if (name.equals("StationID") || name.equals("Temperature") || name.equals("WindSpeed") || name.equals("ReadingDate")) {
               this.report.currentText = "";
            }
            break;
         case 5:
            AppSession.handleTag(this.report, name);
            break;
         case 7:
            if (name.equals("item")) {
               this.report.updated.put(attributes.getValue("lastupdated"), "value");
            } else if (name.equals("todayWeatherIcon")) {
               this.report.currentText = "";
            } else {
               AppSession.handleTag(this.report, name);
            }
            break;
         case 8:
            // This layout carries its readings as attributes of location, so they are stored
            // immediately.
            if (name.equals("location")) {
               this.report.addField(attributes.getValue("snow24Hours"), "snow24Hours");
               this.report.addField(attributes.getValue("snow48Hours"), "snow48Hours");
               this.report.addField(attributes.getValue("snow7Days"), "snow7Days");
               this.report.addField(attributes.getValue("base"), "base");
               this.report.addField(attributes.getValue("snowSeasonTotal"), "snowSeasonTotal");
               this.report.addField(attributes.getValue("temperature"), "temperature");
               this.report.addField(attributes.getValue("windSpeed"), "windSpeed");
            } else if (name.equals("report")) {
               this.report.updated.put(attributes.getValue("updated"), "value");
            } else if (name.equals("comment")) {
               this.report.currentText = "";
            }
            break;
         case 9:
            // The four group tags open a section. Other tags are passed to handleTag with the
            // section prefix, so depth inside top becomes top_depth.
            if (!name.equals("base") && !name.equals("top") && !name.equals("lifts") && !name.equals("runs")) {
               String tagKey;
               if (this.sectionName != null) {
                  tagKey = this.sectionName + "_" + name;
               } else {
                  tagKey = name;
               }

               AppSession.handleTag(this.report, tagKey);
            } else {
               this.sectionName = name;
            }
            break;
         case 11:
         case 13:
            if (name.equals("MountainAreas")) {
               this.sectionName = name;
            } else if (this.sectionName == null) {
               if (name.equals("BaseArea") || name.equals("MidMountainArea") || name.equals("SummitArea") || name.equals("Base") || name.equals("MidMountain") || name.equals("Summit")) {
                  this.currentKey = name;
               }

               this.report.currentText = "";
            }
            break;
         case 14:
            // Offline, every tag goes to handleTag, the same as layout 26; the break skips the
            // online handling below.
            if (MainApplication.storage.offlineMode) {
               AppSession.handleTag(this.report, name);
               break;
            }

            if (name.equals("updated")) {
               this.report.currentText = "";
            } else if (name.equals("location")) {
               AppSession.handleLocation(this.report, attributes, null);
            }
            break;
         case 15:
            if (name.equals("updated")) {
               this.report.currentText = "";
            } else if (name.equals("location")) {
               AppSession.handleLocation(this.report, attributes, null);
            }
            break;
         case 19:
            if (name.equals("report")) {
               this.report.status.put(attributes.getValue("updated"), "value");
            } else if (name.equals("location")) {
               AppSession.handleLocation(this.report, attributes, null);
            } else {
               AppSession.handleTag(this.report, name);
            }
            break;
         case 20:
            if (name.equals("updated")) {
               this.report.currentText = "";
            } else if (name.equals("comment")) {
               this.report.currentText = "";
            } else if (name.equals("location")) {
               AppSession.handleLocation(this.report, attributes, null);
            } else {
               AppSession.handleTag(this.report, name);
            }
            break;
         case 23:
            if (name.equals("location")) {
               // The location's name attribute becomes a key suffix: name Summit passes _Summit to
               // handleLocation.
               String suffix = "_" + attributes.getValue("name");
               AppSession.handleLocation(this.report, attributes, suffix);
            } else if (name.equals("updated")) {
               this.report.currentText = "";
            }
            break;
         case 24:
            if (name.equals("location")) {
               AppSession.handleLocation(this.report, attributes, null);
            } else if (name.equals("updated")) {
               this.report.currentText = "";
            }
            break;
         case 26:
            AppSession.handleTag(this.report, name);
            break;
         default:
            break;
         }
      }

   }

   private void handleDefault(String name, Attributes attributes) throws SAXException {
      // Only the first time-layout is read, because any later one starts after forecasts already
      // exist; its start-valid-time entries define the forecast list.
      if (name.equals("time-layout") && this.report.forecasts.items.size() == 0) {
         this.inSection = true;
      } else if (this.inSection && name.equals("start-valid-time")) {
         this.report.currentText = "";
      } else if (name.equals("temperature") || name.equals("weather") || name.equals("conditions-icon")) {
         // Each series starts again at the first forecast, and its label must be seen before any
         // value is written.
         this.index = 0;
         this.currentKey = null;
      } else if (name.equals("creation-date") || name.equals("name") || name.equals("value") || name.equals("icon-link")) {
         this.report.currentText = "";
      } else if (name.equals("weather-conditions")) {
         // Summaries are set by position through the same index, and this advances it just as
         // endElementDefault does.
         this.report.forecasts.getDictionary(this.index++).put(attributes.getValue("weather-summary"), "summary");
      } else if (name.equals("error")) {
         // An error element aborts the parse with the __InvalidData marker.
         throw new SAXException("__InvalidData");
      }

   }

   private void handle5(String name, Attributes attributes) {
      if (name.equals("create_time")) {
         this.report.currentText = "";
      } else if (name.equals("conditions")) {
         this.inSection = true;
      } else if (this.inSection) {
         AppSession.handleTag(this.report, name);
      } else if (name.equals("forecast") && Integer.parseInt(attributes.getValue("day")) < this.report.dayLimit) {
         this.report.currentForecast = new Dictionary();
      } else if (this.report.currentForecast != null) {
         if (name.equals("temp_min_c") || name.equals("temp_max_c") || name.equals("precis") || name.equals("day_name")) {
            this.report.currentText = "";
         } else if (name.equals("icon")) {
            // Code 5 builds the icon URL from the filename attribute, swapping .gif for .png. The
            // other codes gather the icon text for endElement5 instead.
            if (MainApplication.resortCode == 5) {
               String path = "https://www.resort-four.example/images/weather/weather_icons/" + attributes.getValue("filename").replace(".gif", ".png");
               this.report.currentForecast.put(path, "iconURL");
            } else {
               this.report.currentText = "";
            }
         }
      }

   }

   private void handle19(String name, Attributes attributes) {
      // The area is chosen by its aac attribute matching the forecastArea setting.
      if (name.equals("area") && attributes.getValue("aac").equals(this.report.settings.getString("forecastArea"))) {
         this.inSection = true;
      } else if (this.inSection) {
         if (name.equals("forecast-period")) {
            Date date = DateParser.parse(attributes.getValue("start-time-local"));
            String value = attributes.getValue("index");
            // A missing or non-numeric index attribute falls back to 0.
            int parsedIndex = 0;
            try {
               parsedIndex = Integer.parseInt(value);
            } catch (Exception e) {
            }

            this.index = parsedIndex;
            Dictionary forecast = this.report.currentForecast = new Dictionary();
            if (date != null) {
               forecast.put(date, "time");
            }
         } else if (name.equals("element")) {
            String type = attributes.getValue("type");
            // Only these three types are remembered. Other element tags still gather text, which
            // endElement19 then ignores because currentKey is null.
            if (type.equals("forecast_icon_code") || type.equals("air_temperature_minimum") || type.equals("air_temperature_maximum")) {
               this.currentKey = type;
            }
         } else if (!name.equals("text") || !attributes.getValue("type").equals("precis")) {
            return;
         }

         this.report.currentText = "";
      }

   }
}
