/*
 * Parcelable list of UvmEntry objects compared as sets: equals holds when each list contains all
 * of the other's entries, so order and duplicate counts are ignored, and hashCode hashes a HashSet
 * copy to match. toJson writes each entry as a three-element array, and writeToParcel writes the
 * list as field 1 inside an object header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to hold a list of {@link UvmEntry} objects.
 */
public class UvmEntryList extends ParcelableBase2 {
  public static final Parcelable.Creator<UvmEntryList> CREATOR = new UvmEntryListCreator();
  public final List entries;

  public UvmEntryList(List list) {
    this.entries = list;
  }

  public List getEntries() {
    return this.entries;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof UvmEntryList)) return false;
    UvmEntryList uvmEntryListVar = (UvmEntryList) obj;
    // Two null lists are equal; exactly one null list is not.
    if (this.entries == null && uvmEntryListVar.entries == null) {
      return true;
    }
    List list = this.entries;
    if (list != null) {
      List list2 = uvmEntryListVar.entries;
      // For example, [a, a, b] and [b, a] are equal because each contains all of the other's
      // entries.
      return (list2 != null) && (list.containsAll(list2)) && (uvmEntryListVar.entries.containsAll(this.entries));
    }
    return false;
  }

  @Override
  public int hashCode() {
    List list = this.entries;
    // The HashSet drops order and duplicates, so lists that equals accepts hash alike.
    return HashUtil.hash(list == null ? null : new HashSet(list));
  }

  /**
   * Get a JSONArray representing the contents of the UvmEntryList.
   *
   * @return JSONArray        A JSONArray representing the contents of the UvmEntryList, or null on error.
   */
  public final JSONArray toJson() {
    try {
      JSONArray jSONArray = new JSONArray();
      if (this.entries != null) {
        // Entry i goes to index i as [verificationMethod, keyProtection, matcherProtection]; a
        // null list gives an empty array.
        for (int i = 0; i < this.entries.size(); i++) {
          UvmEntry entry = (UvmEntry) this.entries.get(i);
          JSONArray jSONArray2 = new JSONArray();
          jSONArray2.put(entry.getVerificationMethod());
          jSONArray2.put(entry.getKeyProtection());
          jSONArray2.put(entry.getMatcherProtection());
          jSONArray.put(i, jSONArray2);
        }
      }
      return jSONArray;
    } catch (JSONException e) {
      ExceptionHelper.throwRuntime("Error encoding UvmEntries to JSON object", e);
      // Reached only if throwRuntime returns normally.
      return null;
    }
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The header begun here must be finished after the list is written, which the last line does.
    int beginObjectHeader = ParcelWriter.beginObjectHeader(out);
    ParcelWriter.writeList(out, 1, getEntries(), false);
    ParcelWriter.finishObjectHeader(out, beginObjectHeader);
  }
}
