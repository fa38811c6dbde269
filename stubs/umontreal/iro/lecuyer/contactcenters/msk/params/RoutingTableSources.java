// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Tells from which other table a routing table is derived, overriding the table itself if given.
 * An unset source means: the table if given, else derived from the others.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "routingTableSources")
public class RoutingTableSources {
    @XmlAttribute(name = "ranksTG")
    protected RanksTGSource ranksTG;

    @XmlAttribute(name = "typeToGroupMap")
    protected TypeToGroupMapSource typeToGroupMap;

    public RoutingTableSources() {}

    public RanksTGSource getRanksTG() {
        return ranksTG;
    }

    public void setRanksTG(RanksTGSource ranksTG) {
        this.ranksTG = ranksTG;
    }

    public TypeToGroupMapSource getTypeToGroupMap() {
        return typeToGroupMap;
    }

    public void setTypeToGroupMap(TypeToGroupMapSource typeToGroupMap) {
        this.typeToGroupMap = typeToGroupMap;
    }
}
