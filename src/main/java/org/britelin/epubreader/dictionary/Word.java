/*
 * Holds one dictionary entry, with its part of speech, variations, definitions and translations.
 * Data comes either as flattened strings read back from the database or as lists filled one item
 * at a time while parsing. The toString methods prefer the flattened form and fall back to the
 * lists.
 */
package org.britelin.epubreader.dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Store word definition and other information
 * received from an online dictionary or thesaurus.
 */
public class Word {

  /** Word. */
  public String       entry      = null;

  /** Parts of speech. */
  public String       parOfSpeech  = null;

  /**
   * Stored with a leading and trailing comma, e.g. ",runs, ran,", so a LIKE pattern "%,word,%" can
   * match a whole variation.
   */
  public String       flattenedVars  = null;
  public String       flattenedDefs  = null;
  public List<String> variations = null;
  public List<String> defs       = null;
  public List<String> translations = null;
  public String       srcLang = null;
  public String       destLang = null;

  public void addTranslation(String var) {
    if (translations == null) {
      translations = new ArrayList<String>();
    }
    translations.add(var);
  }

  public void addVariation(String var) {
    if (variations == null) {
      variations = new ArrayList<String>();
    }
    // Trimmed on entry, so the comma-joined output has no stray whitespace.
    variations.add(var.trim());
  }

  public void addDef(String def) {
    if (defs == null) {
      defs = new ArrayList<String>();
    }
    defs.add(def.trim());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    int n = entry.indexOf("[");
    if (n > -1) {
      // Rewrites the field itself, so after a call entry no longer carries its "[n]" suffix.
      entry = entry.substring(0,n);
    }
    sb.append(entry);
    if (parOfSpeech != null) {
      sb.append("("+parOfSpeech +") - ");
    }

    sb.append(toStringVariations());
    sb.append(toStringDefinitions());

    return sb.toString();
  }

  public String toStringVariations() {
    String result = "";
    if (flattenedVars != null) {

      int n = flattenedVars.indexOf(',');
      int lastN = flattenedVars.lastIndexOf(',');

      // With fewer than two commas the difference is 0 or less and the result stays empty; ",runs,
      // ran," yields "runs, ran".
      if((lastN-n) > 0) {
        /** Extract everything between the first and the last comma. */
        String s = flattenedVars.substring(n+1,lastN);
        result = s;
      }

    }
    else if (variations != null) {
      StringBuilder sb = new StringBuilder();
      int k = 0;
      int max = variations.size();
      for(String var : variations) {
        sb.append(var);
        // Adds the separator between items but not after the last one, e.g. [runs, ran] gives
        // "runs, ran".
        if (k <max-1) {
          sb.append(", ");
        }
        k++;
      }
      result = sb.toString();
    }
    return result;
  }

  public String toStringDefinitions() {
    String result = "";

    if (flattenedDefs != null) {
      result = flattenedDefs;
    }
    else if (defs != null) {
      StringBuilder sb = new StringBuilder();
      sb.append("\n");
      int k = 1;
      for(String def : defs) {
        // The number is followed directly by the text, e.g. defs ["go","move"] give
        // "\n1go\n2move\n".
        sb.append(k+def +"\n");
        k++;
      }

      result = sb.toString();
    }
    return result;
  }

  public String toStringTranslations() {
    String result = "";
    if (translations != null) {
      StringBuilder sb = new StringBuilder();
      sb.append("Translations:\n");
      int k = 1;
      for(String var : translations) {
        // Translations ["a","b"] give "Translations:\n1: a\n2: b\n"; with no translations the
        // result is empty and has no heading.
        sb.append(k+": "+var+"\n");
        k++;
      }
      result = sb.toString();
    }
    return result;
  }
}
