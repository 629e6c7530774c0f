/*
 * Groups coreference mentions into entities by each mention's entity id, and stores the resulting
 * list on the owning DOM document under the "corefdata" user-data key. detectEntities builds that
 * list from the mentions found under a node. delete and merge later reach the document through the
 * first mention that has nodes, and remove an entity from that same list, so they depend on
 * detectEntities having run on that document first.
 */
package org.ub.tbfeditor.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Entity {

    private String entityid;

    private List<Mention> mentions;

    public Entity(String entityid) {
        this.entityid = entityid;
        this.mentions = new ArrayList<Mention>();
    }

    /**
     * A map from id to Entity makes mentions that share an id, such as three mentions with id
     * "e1", end up in one entity; the returned order follows the map, not the input.
     */
    public static ArrayList<Entity> extractFromMentions(List<Mention> mentions) {
        HashMap<String,Entity> mentionhash = new HashMap<String,Entity>();
        for (Mention m:mentions) {
            if (!mentionhash.containsKey(m.entityid)) {
                Entity e = new Entity(m.entityid);
                mentionhash.put(e.getEntityid(),e);
            }
            mentionhash.get(m.entityid).addMention(m);
        }
        return new ArrayList<Entity>(mentionhash.values());
    }

    public static ArrayList<Entity> detectEntities(Node n) {
        ArrayList<Mention> mentions = Mention.detectMentions(n);
        ArrayList<Entity> entities = Entity.extractFromMentions(mentions);
        n.getOwnerDocument().setUserData("corefdata", entities, new ClonableDataHandler());

        return entities;
    }

    public String getEntityid() {
        return entityid;
    }

    public List<Mention> getMentions() {
        return mentions;
    }

    public void addMention(Mention mention) {
        // The back-reference is set before adding so each mention points at the entity that holds
        // it; merge relies on this to re-home the other entity's mentions.
        mention.setEntity(this);
        this.mentions.add(mention);
    }

    @Override
    public String toString() {
        String res = "";

        res += getEntityid();
        res += ":";
        res += getMentions().toString();

        return res;
    }

	public void delete() {
		Document d = null;
		
		for (Mention m:getMentions()) {
			if (d==null && !m.getNodes().isEmpty())
				d = m.getNodes().get(0).getOwnerDocument();
			m.deleteNodesData();
		}
		ArrayList<Entity> entities = (ArrayList<Entity>) d.getUserData("corefdata");
		entities.remove(this);
		
	}
	
	public void merge(Entity other) {
		Document d = null;
		for (Mention m:other.getMentions()) {
			if (d==null && !m.getNodes().isEmpty())
				d = m.getNodes().get(0).getOwnerDocument();
			this.addMention(m);
		}
		ArrayList<Entity> entities = (ArrayList<Entity>) d.getUserData("corefdata");
		entities.remove(other);	
	}

}
