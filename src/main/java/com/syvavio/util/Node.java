/*
 * Generic tree whose nodes hold a value and keep key-sorted child nodes that point back to their
 * parent. Children are attached with put, then found by exact key with get or by descending with
 * fuzzyGet.
 */
package com.syvavio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * 树节点类
 * **/
public class Node<T1,T2> {
    private Node<T1,T2> parent;
    /**
     * TreeMap keeps keys in ascending order, which the binary search in fuzzyGet depends on.
     */
    private Map<T1,Node<T1,T2>> keyToChildren=new TreeMap<T1,Node<T1,T2>>();
    public T2 value;

    public Node(T2 value) {
        this.value = value;
    }

    public boolean isRoot(){
        return parent==null;
    }

    public boolean isLeaf(){
        return keyToChildren.size()==0;
    }

    public void put(T1 key,Node<T1,T2> node){
        keyToChildren.put(key, node);
        // Putting an existing key replaces the old child.
        node.parent=this;
    }

    public Collection<T1> getChildrenKeys(){
        return keyToChildren.keySet();
    }

    public Collection<T2> getChildrenValues(){
        Collection<T2> values=new ArrayList<>();
        Collection<Node<T1,T2>> nodes=keyToChildren.values();
        for(Node<T1,T2> node:nodes){
            // Null-valued children are skipped, so the result may be shorter than the child count.
            if(node.value!=null){
                values.add(node.value);
            }
        }
        return values;
    }

    public Node<T1, T2> get(T1 key){
        return isLeaf()?null: keyToChildren.get(key);
    }

    @SuppressWarnings("unchecked")
    public Node<T1, T2> fuzzyGet(T1 key){
        Node<T1, T2> node=this;
        if(!isLeaf()){
            node=get(key);
            if(node==null){
                T1[] candidateKeys = (T1[]) getChildrenKeys().toArray();
                int index = Arrays.binarySearch(candidateKeys, key);
                // Gives the largest key below the target: for keys [10,20,30] and 25, the search
                // returns -3, giving index 1 (key 20).
                index = -(index + 1) - 1;
                if(index<0){
                    // The target is below every key, so the first child is returned without
                    // descending further.
                    node=get(candidateKeys[0]);
                }else{
                    T1 nextKey = candidateKeys[index];
                    Node<T1, T2> nextNode = get(nextKey);
                    node = nextNode.fuzzyGet(key);
                }
            }
        }
        return node;
    }

}
