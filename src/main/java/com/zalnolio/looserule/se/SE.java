/*
 * Keeps an in-memory Lucene index of rules and searches it with a user's answered questions. init
 * opens the RAM index, writer and searcher, and schedules IndexerTask; search and delete need it
 * to have run. The task indexes every rule whose indexer field differs from this run's FLAG,
 * storing one field per question with its answer, then reopens the searcher. search matches
 * answered questions against the index and counts the answers of the matching rules. It also loads
 * from the database the rules that list none of the answered questions. Hit turns these counts
 * into a ranked list of the next questions to ask.
 */
package com.zalnolio.looserule.se;

import com.zalnolio.looserule.bean.Question;
import com.zalnolio.looserule.bean.Rule;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;
import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.Beans;
import org.giiwa.core.bean.X;
import org.giiwa.core.task.Task;

/**
 * rule search engine
 * 
 * 
 */
public class SE {

  public static final int      MAX_RESULTS = 10000;

  public static final String   RULE        = "rule";
  public static final String   ADDRESS     = "address";

  static Log                   log         = LogFactory.getLog(SE.class);

  /**
   * The index is kept in memory only, so a new start time per process makes every stored indexer
   * value differ and all rules get indexed again after a restart.
   */
  static final long            FLAG        = System.currentTimeMillis();

  public static void init(Configuration conf) {
    try {
      ram = new RAMDirectory();
      
      writer = new IndexWriter(ram, new IndexWriterConfig(new StandardAnalyzer()));
      // Committing the empty index first lets DirectoryReader.open succeed, since Lucene cannot
      // open a directory that has no commit.
      writer.commit();
      IndexReader reader = DirectoryReader.open(ram);
      searcher = new IndexSearcher(reader);
      
      // Indexing happens only in this task, so searches before its first run see an empty index.
      new IndexerTask().schedule(10);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }

  }
  
  private static RAMDirectory ram;
  private static IndexWriter writer;
  private static IndexSearcher searcher;

  private static boolean index(Rule r) {
    try {
      /** write the index */
      Document d = new Document();
      // StringField is not tokenized, so a search term must equal the whole stored answer to
      // match.
      d.add(new StringField("id", r.getId(), Field.Store.YES));
      d.add(new StringField("type", SE.RULE, Field.Store.NO));

      List<String> list = r.getQuestions();
      if (list != null) {
        for (String s : list) {
          String v = r.getString(s);
          // Empty answers are not indexed, so such questions never show up in hit counts.
          if (!X.isEmpty(v)) {
            d.add(new StringField(s, v, Field.Store.YES));
          }
        }
      }
      // Deleting by id before adding replaces an older document for the same rule; the searcher is
      // not reopened here but after the task's batch.
      writer.deleteDocuments(new Term("id", r.getId()));
      writer.addDocument(d);
      writer.commit();

      return true;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return false;
  }

  /**
   * removes a deleted rule from the index
   */
  public static void delete(String id) {
    try {
      writer.deleteDocuments(new Term("id", id));
      writer.commit();
      // Unlike index, delete reopens the searcher at once so the removed rule stops matching.
      searcher = new IndexSearcher(DirectoryReader.open(ram));
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * search the rule
   * 
   * @param list the answered questions
   * @param n    the max number of hits
   * @return the hit, or null on error
   */
  public static Hit search(Collection<Question> list, int n) {

    if (log.isDebugEnabled()) {
      log.debug("searching, list=" + list + ", reader.doc=" + searcher.getIndexReader().maxDoc());
    }

    // The local copy keeps one searcher for the whole search even if the task or delete swaps the
    // field meanwhile.
    IndexSearcher searcher = SE.searcher;
    try {
      BooleanQuery.Builder b = new BooleanQuery.Builder();

      BasicDBObject query = new BasicDBObject();
      BasicDBList qlist = new BasicDBList();

      // With a MUST clause present, the SHOULD clauses only raise the score, so every indexed rule
      // matches and rules sharing more answers rank higher.
      b.add(new TermQuery(new Term("type", SE.RULE)), BooleanClause.Occur.MUST);

      for (Question q : list) {
        b.add(new TermQuery(new Term(q.getId(), q.getAnwser())), BooleanClause.Occur.SHOULD);
        // The database query selects rules that list none of the answered questions; with no
        // answers it is empty and matches all rules.
        qlist.add(new BasicDBObject("questions", new BasicDBObject("$ne", q.getId())));
      }

      if (qlist.size() > 0) {
        query.append("$and", qlist);
      }

      Query q = b.build();
      TopDocs docs = searcher.search(q, n);

      if (log.isDebugEnabled()) {
        log.debug("query=" + q + ", hited=" + docs.totalHits);
      }

      Hit h = new Hit(list);
      for (ScoreDoc d : docs.scoreDocs) {
        h.add(searcher.doc(d.doc));
      }

      Beans<Rule> bs = Rule.load(query, new BasicDBObject("number", 1), 0, SE.MAX_RESULTS);

      h.cleanup(bs == null ? null : bs.getList());
      return h;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return null;
  }
  
  
  

  /**
   * Collects, per search, the best-scoring rule in tops and the unanswered questions ranked by how
   * evenly their answers split the counted rules.
   */
  public static final class Hit {
    List<Rule> tops = null;
    List<Question> questions = null;
    /**
     * Ids of the answered questions, whose fields are left out of the counts.
     */
    Set<String> got = null;

    public List<Rule> getTops() {
      return tops;
    }

    public List<Question> getQuestions() {
      return questions;
    }

    public String toString() {
      return "Hit[tops=" + tops + ", questions=" + questions + "]";
    }

    /**
     * Question id to answer to number of counted rules giving that answer.
     */
    Map<String, Map<String, Integer>> docs = new HashMap<String, Map<String, Integer>>();

    Hit(Collection<Question> got) {
      this.got = new HashSet<String>();
      if (got != null) {
        for (Question q : got) {
          this.got.add(q.getId());
        }
      }
    }

    private void add(Document d) {

      // Only the first document, the highest-scoring one, supplies a rule to tops.
      if (tops == null) {
        tops = new ArrayList<Rule>();

        Rule e = Rule.load(d.get("id"));
        tops.add(e);

      }

      // Only stored fields come back, so the unstored type field is absent and just the id and
      // answer fields remain.
      List<IndexableField> list = d.getFields();

      if (list != null) {
        Map<String, String> m = new HashMap<String, String>();

        for (IndexableField f : list) {

          if (!got.contains(f.name())) {
            m.put(f.name(), f.stringValue());
          }
        }

        m.remove("id");

        add(m);
      }
    }

    /**
     * Two rules with q1=a and one with q1=b give {q1={a=2, b=1}}.
     */
    private void add(Map<String, String> m) {
      if (m != null) {
        for (String q : m.keySet()) {
          Map<String, Integer> m1 = docs.get(q);
          if (m1 == null) {
            m1 = new HashMap<String, Integer>();
            docs.put(q, m1);
          }

          String a = m.get(q);
          Integer i = m1.get(a);
          if (i == null) {
            m1.put(a, 1);
          } else {
            m1.put(a, i + 1);
          }

        }
      }
    }

    private void cleanup(List<Rule> rules) {

      if (rules != null) {
        for (Rule r : rules) {
          // Rules from the database add all their answers, not only those of unanswered questions.
          Map<String, String> m = r.getQamap();
          if(m!=null && m.size()>0) {
            add(m);
          }
        }
      }

      // sort
      // questions with the same ratio share one entry
      TreeMap<Float, List<String>> q = new TreeMap<Float, List<String>>();

      log.debug("docs=" + docs);
      for (String s : docs.keySet()) {
        Map<String, Integer> a = docs.get(s);

        float total = 0;
        float max = 0;

        for (String s1 : a.keySet()) {
          int v1 = a.get(s1);
          total += v1;
          if (v1 > max) {
            max = v1;
          }
        }

        /**
         * share of the most common answer, the smaller the better the question splits the rules
         */
        q.computeIfAbsent(max / total, k -> new ArrayList<String>()).add(s);
      }

      questions = new ArrayList<Question>();
      for (Float f : q.keySet()) {
        for (String id : q.get(f)) {
          // A counted question id that no longer exists is skipped.
          Question q1 = Question.load(id);
          if (q1 != null) {
            // The share is written to shang, which getShang reads.
            q1.set("shang", f);
            questions.add(q1);
          }
        }
      }

      // Counts are dropped after ranking; tops and questions stay.
      docs.clear();
    }

  }

  final static class IndexerTask extends Task {

    /**
     * Picks up rules that have no indexer field or one that differs from FLAG, 100 at a time
     * ordered by _id, reloading from offset 0 after each batch while the query still returns
     * rules.
     */
    public void onExecute() {

      BasicDBObject q = new BasicDBObject();

      BasicDBList list = new BasicDBList();
      list.add(new BasicDBObject("indexer", new BasicDBObject("$exists", false)));
      list.add(new BasicDBObject("indexer", new BasicDBObject("$ne", FLAG)));
      q.append("$or", list);

      Beans<Rule> bs = Rule.load(q, new BasicDBObject("_id", 1), 0, 100);
      boolean updated = false;
      while (bs != null && bs.getList() != null && bs.getList().size() > 0) {
        for (Rule r : bs.getList()) {
          if (SE.index(r)) {
            updated = true;
          }
          // The rule is marked even when indexing failed.
          Rule.update(r.getId(), Bean.V.create("indexer", FLAG));
        }

        bs = Rule.load(q, new BasicDBObject("_id", 1), 0, 100);
      }

      // The searcher is reopened only when at least one rule was indexed, so searches see the new
      // documents after this point.
      if (updated) {
        try {
          IndexReader reader = DirectoryReader.open(ram);
          searcher = new IndexSearcher(reader);
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
      }

    }

    public void onFinish() {
      // Each run schedules the next one with a delay of 60000.
      this.schedule(60000);
    }

  }

}
