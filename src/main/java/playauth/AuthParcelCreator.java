/*
 * Rebuilds Google sign-in objects from a Parcel, choosing the type by the kind value given at
 * construction: 0 yields GoogleSignInAccount, 1 yields GoogleSignInOptions, and any other value
 * yields SignInAccount. Each branch reads int headers in a loop until the parcel's data position
 * reaches the end value returned by b_2.C0. It dispatches on the field number in each header and
 * hands the collected values to the type's constructor. Before returning, it calls b_2.A with the
 * same end value. newArray follows the same kind mapping, so arrays match the objects created.
 */
package playauth;

import android.accounts.Account;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.session.b_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import signinoptions.OptionsExtension;

public final class AuthParcelCreator implements Parcelable.Creator {

  /**
   * Selects the target type for both createFromParcel and newArray, and stays fixed for the
   * creator's lifetime.
   */
  public final int kind;

  public AuthParcelCreator(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object createFromParcel(Parcel in) {
    switch (kind) {
      case 0: {
        int x = b_2.C0(in);
        // Fields that never appear in the parcel keep these initial values; for example, a parcel
        // holding only field 2 produces an account whose id is set, whose version code and
        // expiration time are 0, and whose other references are null.
        int versionCode = 0;
        String id = null;
        String tokenId = null;
        String email = null;
        String displayName = null;
        String givenName = null;
        Uri photoUrl = null;
        String serverAuthCode = null;
        long expirationTime = 0;
        String obfuscatedIdentifier = null;
        ArrayList<Scope> grantedScopesList = null;
        String familyName = null;
        while (in.dataPosition() < x) {
          int y = in.readInt();
          // Casting to char keeps the low 16 bits of the header as the field number, so a header
          // whose low bits are 3 stores the token id; the char cases '\b', '\t', '\n' and '\f' are
          // fields 8, 9, 10 and 12.
          switch ((char) y) {
            case 1:
              versionCode = b_2.i0(in, y);
              break;
            case 2:
              id = b_2.u(in, y);
              break;
            case 3:
              tokenId = b_2.u(in, y);
              break;
            case 4:
              email = b_2.u(in, y);
              break;
            case 5:
              displayName = b_2.u(in, y);
              break;
            case 6:
              photoUrl = (Uri) b_2.t(in, y, Uri.CREATOR);
              break;
            case 7:
              serverAuthCode = b_2.u(in, y);
              break;
            case '\b':
              expirationTime = b_2.j0(in, y);
              break;
            case '\t':
              obfuscatedIdentifier = b_2.u(in, y);
              break;
            case '\n':
              grantedScopesList = b_2.w(in, y, Scope.CREATOR);
              break;
            case 11:
              familyName = b_2.u(in, y);
              break;
            case '\f':
              givenName = b_2.u(in, y);
              break;
            // Field numbers with no case here are handed to b_2.s0 together with their header
            // instead of ending the read.
            default:
              b_2.s0(in, y);
              break;
          }
        }
        b_2.A(in, x);
        return new GoogleSignInAccount(versionCode, id, tokenId, email, displayName, photoUrl, serverAuthCode, expirationTime, obfuscatedIdentifier, grantedScopesList, familyName, givenName);
      }
      case 1: {
        int x = b_2.C0(in);
        int versionCode = 0;
        ArrayList<Scope> scopes = null;
        Account account = null;
        boolean forceCodeForRefreshToken = false;
        boolean forceAuthForRefreshToken = false;
        boolean includeProfile = false;
        String serverClientId = null;
        String hostedDomain = null;
        ArrayList<OptionsExtension> extensions = null;
        String logSessionId = null;
        while (in.dataPosition() < x) {
          int y = in.readInt();
          switch ((char) y) {
            case 1:
              versionCode = b_2.i0(in, y);
              break;
            case 2:
              scopes = b_2.w(in, y, Scope.CREATOR);
              break;
            case 3:
              account = (Account) b_2.t(in, y, Account.CREATOR);
              break;
            case 4:
              forceCodeForRefreshToken = b_2.h0(in, y);
              break;
            case 5:
              forceAuthForRefreshToken = b_2.h0(in, y);
              break;
            case 6:
              includeProfile = b_2.h0(in, y);
              break;
            case 7:
              serverClientId = b_2.u(in, y);
              break;
            case '\b':
              hostedDomain = b_2.u(in, y);
              break;
            case '\t':
              extensions = b_2.w(in, y, OptionsExtension.CREATOR);
              break;
            case '\n':
              logSessionId = b_2.u(in, y);
              break;
            default:
              b_2.s0(in, y);
              break;
          }
        }
        b_2.A(in, x);
        // Field 9, the extensions list, is passed through GoogleSignInOptions.c rather than
        // straight to the constructor.
        return new GoogleSignInOptions(versionCode, scopes, account, forceCodeForRefreshToken, forceAuthForRefreshToken, includeProfile, serverClientId, hostedDomain, GoogleSignInOptions.c(extensions), logSessionId);
      }
      default: {
        int x2 = b_2.C0(in);
        // Unlike the other branches, the two strings start empty rather than null, so a
        // SignInAccount read from a parcel lacking field 4 or 8 keeps that empty string.
        String gid = "";
        GoogleSignInAccount signInAccount = null;
        String strToken = "";
        while (in.dataPosition() < x2) {
          int y2 = in.readInt();
          char field = (char) y2;
          if (field == 4) {
            gid = b_2.u(in, y2);
          } else if (field == 7) {
            signInAccount = (GoogleSignInAccount) b_2.t(in, y2, GoogleSignInAccount.CREATOR);
          } else if (field == '\b') {
            strToken = b_2.u(in, y2);
          } else {
            b_2.s0(in, y2);
          }
        }
        b_2.A(in, x2);
        return new SignInAccount(gid, signInAccount, strToken);
      }
    }
  }

  /**
   * Uses the same kind mapping as createFromParcel, so 2 or any other value beyond 1 yields a
   * SignInAccount array.
   */
  @Override
  public final Object[] newArray(int size) {
    switch (kind) {
      case 0:
        return new GoogleSignInAccount[size];
      case 1:
        return new GoogleSignInOptions[size];
      default:
        return new SignInAccount[size];
    }
  }
}
