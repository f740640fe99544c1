/*
 * Data-access object for the WorkProgress table, holding an insert adapter and two reusable delete
 * statements built on the same Database. Each delete acquires its shared statement, binds any
 * argument and runs it inside a transaction that is marked successful only when the update returns
 * normally.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class WorkProgressDaoImpl implements ProgressDao {
   public final Database database;
   public final InsertionAdapter insertAdapter;
   public final SharedStatement deleteAdapter;
   public final SharedStatement deleteAllAdapter;

   public WorkProgressDaoImpl(Database database) {
      this.database = database;
      this.insertAdapter = new InsertionAdapter(database) {
         @Override
         public String createQuery() {
            // INSERT OR REPLACE makes SQLite replace a row that conflicts on a unique key rather
            // than fail.
            return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
         }

         @Override
         public void bind(SqlStatement statement, Object entity) {
            TypeCheck.verify(entity);
            bindEntity(statement, null);
         }

         public void bindEntity(SqlStatement statement, WorkProgressEntity progress) {
            throw null;
         }
      };
      this.deleteAdapter = new SharedStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE from WorkProgress where work_spec_id=?";
         }
      };
      this.deleteAllAdapter = new SharedStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM WorkProgress";
         }
      };
   }

   public static List emptyList() {
      return Collections.EMPTY_LIST;
   }

   @Override
   public void deleteProgress(String workSpecId) {
      database.assertNotSuspending();
      SqlStatement statement = deleteAdapter.acquire();
      // A null id is bound as SQL NULL, and work_spec_id=NULL is never true in SQL, so such a call
      // deletes no rows.
      if (workSpecId == null) {
         statement.bindNull(1);
      } else {
         statement.bindString(1, workSpecId);
      }
      database.beginTransaction();
      try {
         statement.executeUpdateDelete();
         database.setTransactionSuccessful();
      } finally {
         // The finally block ends the transaction and returns the statement to its adapter even
         // when the delete throws, in which case setTransactionSuccessful is skipped.
         database.endTransaction();
         deleteAdapter.release(statement);
      }
   }

   @Override
   public void deleteAllProgress() {
      database.assertNotSuspending();
      SqlStatement statement = deleteAllAdapter.acquire();
      database.beginTransaction();
      try {
         statement.executeUpdateDelete();
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
         deleteAllAdapter.release(statement);
      }
   }
}
