/*
 * Rebuilds an ExtensionOutputs from a Parcel by reading tagged fields up to the object's end
 * offset, then passing the five collected values to its constructor; newArray supplies the
 * matching typed array.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class PayloadCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelUtil.readObjectEnd(parcel);
      UvmEntryList uvmEntries = null;
      DeviceKeyOutputs deviceKey = null;
      CredentialOutputs credential = null;
      PrfOutputs prf = null;
      String text = null;

      // Field ids 1 to 4 are nested Parcelables, each read with its own CREATOR, and id 5 is a
      // string. A repeated id overwrites the earlier value, and any field never seen stays null.
      while(parcel.dataPosition() < end) {
         int header = ParcelUtil.readFieldHeader(parcel);
         int fieldId = ParcelUtil.getFieldId(header);
         if(fieldId != 1) {
            if(fieldId != 2) {
               if(fieldId != 3) {
                  if(fieldId != 4) {
                     if(fieldId != 5) {
                        // Unknown ids are skipped using their header, so extra fields do not stop
                        // the loop.
                        ParcelUtil.skipField(parcel, header);
                     } else {
                        text = ParcelUtil.readString(parcel, header);
                     }
                  } else {
                     prf = (PrfOutputs)ParcelUtil.readParcelable(parcel, header, PrfOutputs.CREATOR);
                  }
               } else {
                  credential = (CredentialOutputs)ParcelUtil.readParcelable(parcel, header, CredentialOutputs.CREATOR);
               }
            } else {
               deviceKey = (DeviceKeyOutputs)ParcelUtil.readParcelable(parcel, header, DeviceKeyOutputs.CREATOR);
            }
         } else {
            uvmEntries = (UvmEntryList)ParcelUtil.readParcelable(parcel, header, UvmEntryList.CREATOR);
         }
      }

      // Passes the end offset to ParcelUtil.ensureAtEnd after the loop has reached it, before the
      // object is built.
      ParcelUtil.ensureAtEnd(parcel, end);
      return new ExtensionOutputs(uvmEntries, deviceKey, credential, prf, text);
   }

   @Override
   public final Object[] newArray(int size) {
      // Returns an array of ExtensionOutputs with every element null, as Parcelable.Creator
      // expects.
      return new ExtensionOutputs[size];
   }
}
